// Stand-in for the host platform: reads the first sheet of an .xlsx file (a zip of XML parts) row by row.
package kd.bos.impt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExcelReader {
    public void read(InputStream in, SheetHandler handler) {
        Map<String, byte[]> parts = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                parts.put(e.getName(), zip.readAllBytes());
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        List<String> shared = new ArrayList<>();
        if (parts.containsKey("xl/sharedStrings.xml")) {
            NodeList sis = xml(parts.get("xl/sharedStrings.xml")).getElementsByTagName("si");
            for (int i = 0; i < sis.getLength(); i++) {
                shared.add(sis.item(i).getTextContent());
            }
        }
        NodeList rows = xml(parts.get("xl/worksheets/sheet1.xml")).getElementsByTagName("row");
        for (int i = 0; i < rows.getLength(); i++) {
            Element row = (Element) rows.item(i);
            Map<Integer, String> data = new TreeMap<>();
            NodeList cells = row.getElementsByTagName("c");
            for (int j = 0; j < cells.getLength(); j++) {
                Element c = (Element) cells.item(j);
                String text = c.getElementsByTagName("v").getLength() > 0 ? c.getElementsByTagName("v").item(0).getTextContent()
                        : c.getTextContent();
                if ("s".equals(c.getAttribute("t"))) {
                    text = shared.get(Integer.parseInt(text.trim()));
                }
                data.put(column(c.getAttribute("r")), text);
            }
            handler.handleRow(new SheetHandler.ParsedRow(Integer.parseInt(row.getAttribute("r")) - 1, data));
        }
    }

    private static int column(String ref) {
        int col = 0;
        for (char ch : ref.toCharArray()) {
            if (!Character.isLetter(ch)) {
                break;
            }
            col = col * 26 + (ch - 'A' + 1);
        }
        return col - 1;
    }

    private static Document xml(byte[] bytes) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            throw new IllegalArgumentException("not a spreadsheet part", e);
        }
    }
}

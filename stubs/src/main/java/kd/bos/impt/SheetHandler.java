// Stand-in for the host platform: hears the rows of a spreadsheet as ExcelReader reads them.
package kd.bos.impt;

import java.util.Map;

public interface SheetHandler {
    void handleRow(ParsedRow row);

    /** A row: its number (from 0) and its cells by column (from 0). */
    class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public boolean isEmpty() {
            return data.values().stream().allMatch(v -> v == null || v.trim().isEmpty());
        }

        public String get(int col) {
            return data.get(col);
        }
    }
}

// Stand-in for the host platform: a one-pass set of query rows.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<DynamicObject> rows;
    private final List<String> fields = new ArrayList<>();
    private int pos;

    public DataSet(List<DynamicObject> rows, List<String[]> items) {
        this.rows = rows;
        for (String[] item : items) {
            fields.add(item[1]);
        }
    }

    public Iterator<Row> iterator() {
        return this;
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        return new RowImpl(rows.get(pos++));
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    /** The number of rows left, or of distinct values of a field. */
    public int count(String field, boolean distinct) {
        if (!distinct) {
            return rows.size() - pos;
        }
        Set<Object> seen = new HashSet<>();
        for (int i = pos; i < rows.size(); i++) {
            seen.add(rows.get(i).values().get(field));
        }
        return seen.size();
    }

    public DataSet copy() {
        DataSet c = new DataSet(rows.subList(pos, rows.size()), new ArrayList<>());
        c.fields.addAll(fields);
        return c;
    }

    public void close() {
        pos = rows.size();
    }

    private final class RowImpl implements Row {
        private final DynamicObject row;

        RowImpl(DynamicObject row) {
            this.row = row;
        }

        public Object get(String field) {
            return row.values().get(field);
        }

        public Object get(int index) {
            return row.values().get(fields.get(index));
        }

        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v.toString();
        }

        public Long getLong(String field) {
            Object v = get(field);
            return v == null ? null : Values.toLong(v);
        }

        public Integer getInteger(String field) {
            Object v = get(field);
            return v == null ? null : (int) Values.toLong(v);
        }

        public int getInt(String field) {
            return (int) Values.toLong(get(field));
        }

        public BigDecimal getBigDecimal(String field) {
            Object v = get(field);
            return v == null ? null : Values.toDecimal(v);
        }

        public Boolean getBoolean(String field) {
            return Values.toBoolean(get(field));
        }

        public Date getDate(String field) {
            return Values.toDate(get(field));
        }
    }
}

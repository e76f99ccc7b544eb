package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * Checks of entry data before it is saved.
 */
public class ValidateDataUtil {

    /**
     * Whether no two rows hold the same value in a field (a referred record counts by its id;
     * empty rows are not compared). On the first repeat it shows an error naming both rows and
     * returns false.
     */
    public static boolean EntryDuplicateValidate(IFormView view, DynamicObjectCollection rows, String fieldKey) {
        Map<Object, Integer> seen = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            Object value = rows.get(i).get(fieldKey);
            if (value instanceof DynamicObject) {
                // A referred record counts by its primary key, so two rows pointing at the same
                // record clash even as different objects.
                value = ((DynamicObject) value).getPkValue();
            }
            if (value == null || value.toString().isEmpty()) {
                continue;
            }
            // Values compare as text, so 12 and "12" count as equal. Row numbers are 1-based: a
            // repeat of row 2 in row 5 reports 2 and then 5.
            Integer first = seen.putIfAbsent(value.toString(), i + 1);
            if (first != null) {
                view.showErrorNotification(ResManager.loadKDString("第{0}行与第{1}行的数据重复，请修改。",
                        "ValidateDataUtil_0", "scm-common", first, i + 1));
                return false;
            }
        }
        return true;
    }
}

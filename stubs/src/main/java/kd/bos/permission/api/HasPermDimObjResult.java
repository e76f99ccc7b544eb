// Stand-in for the host platform: the dimension objects (orgs) a user holds a permission on.
package kd.bos.permission.api;

import java.util.List;

public class HasPermDimObjResult {
    private final boolean all;
    private final List<Long> objs;

    public HasPermDimObjResult(boolean all, List<Long> objs) {
        this.all = all;
        this.objs = objs;
    }

    public boolean hasAllDimObjPerm() {
        return all;
    }

    public List<Long> getHasPermDimObjs() {
        return objs;
    }
}

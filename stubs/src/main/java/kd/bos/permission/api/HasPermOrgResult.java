// Stand-in for the host platform: the orgs a user holds a permission in.
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {
    private final boolean all;
    private final List<Long> orgs;

    public HasPermOrgResult(boolean all, List<Long> orgs) {
        this.all = all;
        this.orgs = orgs;
    }

    public boolean hasAllOrgPerm() {
        return all;
    }

    public List<Long> getHasPermOrgs() {
        return orgs;
    }
}

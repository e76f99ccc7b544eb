// Stand-in for the host platform: collection helpers (the same as the ORM's).
package kd.bos.entity.plugin.support.util;

public class CollectionUtils extends kd.bos.orm.util.CollectionUtils {
}

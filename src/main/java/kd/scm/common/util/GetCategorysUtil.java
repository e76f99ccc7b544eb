package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.parent.TreeListBuildTreePlugin;

/**
 * Goods classes below given classes.
 * <p>
 * The classes of the self-built mall are the {@code mdr_goodsclass} records of the mall's standard
 * ({@link EcApiUtil#SELF_STANDARD_ID}); those of an e-commerce platform are the
 * {@code pbd_jdclass} records whose {@code source} is the platform code. Both are linked by
 * {@code parent} (0 for a top class) and carry their {@code level}.
 */
public class GetCategorysUtil {

    /**
     * The ids of the classes at the given level under the given classes, the given classes
     * included; a class above that level with no child counts as well. "0" or the goods-class
     * tree's root id stands for all top classes.
     */
    public static ArrayList<String> getAllLeafNodeByLevel(ArrayList<String> nodeIds, String platform, int level) {
        String entity;
        QFilter scope;
        // Any platform other than the self-built mall reads the platform class entity, filtered by
        // the platform's code.
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {
            entity = "mdr_goodsclass";
            scope = new QFilter("standard", "=", Long.valueOf(EcApiUtil.SELF_STANDARD_ID));
        } else {
            entity = "pbd_jdclass";
            scope = new QFilter("source", "=", platform);
        }
        ArrayList<String> result = new ArrayList<>();
        Set<Long> parents = new HashSet<>();
        List<Long> starts = new ArrayList<>();
        for (String nodeId : nodeIds) {
            // The top marker becomes parent 0, so the walk starts with the children of 0, the top
            // classes.
            if ("0".equals(nodeId) || TreeListBuildTreePlugin.ROOT_NODE_ID.equals(nodeId)) {
                parents.add(0L);
            } else {
                starts.add(Long.valueOf(nodeId));
            }
        }
        if (!starts.isEmpty()) {
            // Given classes are read within the mall's scope, and an id outside it is dropped.
            QFilter filter = scope.copy().and(new QFilter("id", "in", starts));
            for (DynamicObject node : QueryServiceHelper.query(entity, "id,level", new QFilter[]{filter})) {
                // A given class at or below the level is kept as it is. Higher ones are walked
                // down.
                if (node.getInt("level") >= level) {
                    result.add(node.getString("id"));
                } else {
                    parents.add(node.getLong("id"));
                }
            }
        }
        while (!parents.isEmpty()) {
            QFilter filter = scope.copy().and(new QFilter("parent", "in", new ArrayList<>(parents)));
            // Every parent starts as childless and is removed once it gets a child this round. For
            // example, with level 2, a level-1 class with no children is returned itself.
            Set<Long> childless = new HashSet<>(parents);
            // Breadth-first: the next round asks for the children of this round's classes that are
            // above the level.
            parents = new HashSet<>();
            for (DynamicObject node : QueryServiceHelper.query(entity, "id,level,parent", new QFilter[]{filter})) {
                childless.remove(node.getLong("parent"));
                if (node.getInt("level") >= level) {
                    result.add(node.getString("id"));
                } else {
                    parents.add(node.getLong("id"));
                }
            }
            // Parent 0 is the top marker, not a class, so it is never returned.
            childless.remove(0L);
            for (Long id : childless) {
                result.add(String.valueOf(id));
            }
        }
        // The list is not deduplicated. A class given together with an ancestor, or with "0", can
        // appear more than once.
        return result;
    }
}

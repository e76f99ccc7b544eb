package kd.scm.pmm.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.EcPlatformApi;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.pmm.common.ecinit.entity.EcInitializeArgs;
import kd.scm.pmm.common.enums.TaskStatusEnum;

/**
 * Initializes an e-commerce platform for the mall: signs in at the platform's open API and
 * downloads its goods categories and goods, step by step, recording the progress in a result
 * record.
 * <p>
 * The steps are the rows of the task configuration {@code pmm_ecinittask} ({@code name},
 * {@code entryentity.subtask}); a step is a {@code pmm_ecinitsubtask} ({@code number},
 * {@code name}, {@code handlepage}) whose number says what it does: "token" signs in and keeps
 * the token on the admission record ({@code pmm_ecadmit.token}, {@code tokenexpiry}),
 * "category" downloads the categories into {@code mdr_goodsclass} of the platform's goods-class
 * standard, "goods" downloads at most {@code skuNum} goods into {@code pbd_mallgoods}
 * ({@code number}, {@code name}, {@code source}, {@code group}, {@code unitid}, {@code mainpic},
 * {@code enable}, {@code status}) with {@code pbd_mallgoods_price} ({@code mallgoods},
 * {@code price}, {@code mallprice}, {@code curr}) and {@code pbd_mallgoods_status}
 * ({@code mallgoods}, {@code mallstatus} "1" on sale, "0" not), "template" imports the goods-class
 * template the user uploaded in the opening wizard ({@code url}) into that standard.
 * <p>
 * The result {@code pmm_initresult} keeps {@code emalauth} (the admission), {@code task},
 * {@code status}, {@code progress} (percent), {@code message}, {@code modifytime},
 * {@code initargs} (the arguments as JSON, for a retry) and one row a step
 * ({@code entryentity.subtask}, {@code substatus}, {@code message}). While it runs the admission's
 * {@code openstatus} is "4"; when every step succeeded it is "2" and the platform's interface
 * rows ({@code pbd_extsys_apiset.entryentity} with {@code systype} = the platform) are made valid.
 * A stop request (app cache "scm", key "&lt;tenant&gt;_isSuspending" = "true") ends the run
 * before its next step and is then reset.
 */
public final class PmmEcInitServiceHelper {

    private static final Log log = LogFactory.getLog(PmmEcInitServiceHelper.class);

    private static final String RESULT = "pmm_initresult";
    private static final String ENTRY = "entryentity";
    private static final String SUBSTATUS = "substatus";
    private static final String MESSAGE = "message";
    private static final String STEP_TOKEN = "token";
    private static final String STEP_CATEGORY = "category";
    private static final String STEP_GOODS = "goods";
    private static final String STEP_TEMPLATE = "template";
    /**
     * Goods are requested from the platform 100 at a time.
     */
    private static final int PAGE_SIZE = 100;

    private PmmEcInitServiceHelper() {
    }

    /** Creates the result record of the arguments and runs every step of the task configuration. */
    public static void doEcInitialize(EcInitializeArgs args) {
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject(RESULT);
        result.set("id", args.getEcInitResultId());
        result.set("emalauth", args.getId());
        result.set("task", args.getTaskConfigId());
        // run reads the arguments back from this field, not from the caller, so a retry runs with
        // the same arguments.
        result.set("initargs", args.toString());
        result.set("progress", 0);
        DynamicObjectCollection rows = result.getDynamicObjectCollection(ENTRY);
        // Steps follow the configuration rows in order. Rows without a step are skipped.
        if (args.getTaskConfigId() != null) {
            for (DynamicObject step : QueryServiceHelper.query("pmm_ecinittask", "entryentity.subtask subtask",
                    new QFilter[] {new QFilter("id", "=", args.getTaskConfigId())})) {
                if (step.getLong("subtask") != 0L) {
                    DynamicObject row = rows.addNew();
                    row.set("subtask", step.getLong("subtask"));
                    row.set(SUBSTATUS, TaskStatusEnum.TASK_NOSTART.getValue());
                }
            }
        }
        // Without a configuration or steps, the result is saved as failed and the admission's open
        // status is left alone.
        if (rows.isEmpty()) {
            finish(result, TaskStatusEnum.TASK_FAIL, ResManager.loadKDString("未找到电商初始化任务配置。",
                    "PmmEcInitServiceHelper_0", "scm-pmm-servicehelper"));
            return;
        }
        result.set("status", TaskStatusEnum.TASK_DOING.getValue());
        // The record must be saved here because run loads it again by id.
        save(result);
        // Open status "4" marks the admission as opening while the steps run.
        setOpenStatus(args.getId(), "4");
        run(args.getEcInitResultId());
    }

    /** Runs a stopped or failed initialization again from its first step that has not succeeded. */
    public static void retryEcInitialize(Long resultId) {
        DynamicObject result = loadResult(resultId);
        for (DynamicObject row : result.getDynamicObjectCollection(ENTRY)) {
            // Succeeded steps keep their state, so a retry resumes after them. Every other step is
            // reset to not started and its message is cleared.
            if (!TaskStatusEnum.TASK_SUCCESS.getValue().equals(row.getString(SUBSTATUS))) {
                row.set(SUBSTATUS, TaskStatusEnum.TASK_NOSTART.getValue());
                row.set(MESSAGE, null);
            }
        }
        result.set("status", TaskStatusEnum.TASK_DOING.getValue());
        result.set(MESSAGE, null);
        save(result);
        run(resultId);
    }

    /** Marks the first failed step as passed by hand and runs on from the next one. */
    public static void retryBySkipCurrFailedTask(Long resultId) {
        DynamicObject result = loadResult(resultId);
        for (DynamicObject row : result.getDynamicObjectCollection(ENTRY)) {
            // Only the first failed step is passed; later failed steps are run again.
            if (TaskStatusEnum.TASK_FAIL.getValue().equals(row.getString(SUBSTATUS))) {
                row.set(SUBSTATUS, TaskStatusEnum.TASK_SUCCESS.getValue());
                row.set(MESSAGE, ResManager.loadKDString("手工标记成功。", "PmmEcInitServiceHelper_1",
                        "scm-pmm-servicehelper"));
                break;
            }
        }
        save(result);
        // retryEcInitialize reloads the record, so the save above must come first.
        retryEcInitialize(resultId);
    }

    /** Runs the steps that have not succeeded, in row order, and records each outcome. */
    private static void run(Long resultId) {
        DynamicObject result = loadResult(resultId);
        EcInitializeArgs args = SerializationUtils.fromJsonString(result.getString("initargs"), EcInitializeArgs.class);
        // One session per run, so the token is fetched once and shared by the steps that follow.
        Session session = new Session(args);
        DynamicObjectCollection rows = result.getDynamicObjectCollection(ENTRY);
        boolean failed = false;
        for (DynamicObject row : rows) {
            if (TaskStatusEnum.TASK_SUCCESS.getValue().equals(row.getString(SUBSTATUS))) {
                continue;
            }
            // A stop is checked only between steps, so a running step finishes first. The run ends
            // as failed and the row states are kept for a retry.
            if (takeStopRequest()) {
                finish(result, TaskStatusEnum.TASK_FAIL, ResManager.loadKDString("初始化已被终止。",
                        "PmmEcInitServiceHelper_2", "scm-pmm-servicehelper"));
                return;
            }
            // The row is marked running and saved before the step, so the record shows which step
            // is at work.
            row.set(SUBSTATUS, TaskStatusEnum.TASK_DOING.getValue());
            save(result);
            DynamicObject step = row.getDynamicObject("subtask");
            try {
                // A row without a step has no number and fails as unknown.
                runStep(step == null ? null : step.getString("number"), session);
                row.set(SUBSTATUS, TaskStatusEnum.TASK_SUCCESS.getValue());
            } catch (RuntimeException e) {
                log.error("EC initialization step failed", e);
                row.set(SUBSTATUS, TaskStatusEnum.TASK_FAIL.getValue());
                row.set(MESSAGE, String.valueOf(e.getMessage()));
                failed = true;
                // When exceptions are ignored, the run goes on with later steps and still ends
                // failed; otherwise it stops at the first failure.
                if (!args.isIgnoreExcetions()) {
                    finish(result, TaskStatusEnum.TASK_FAIL, String.valueOf(e.getMessage()));
                    return;
                }
            }
            result.set("progress", progress(rows));
            save(result);
        }
        // After any failure, the open status stays "4" and the interfaces are not touched.
        if (failed) {
            finish(result, TaskStatusEnum.TASK_FAIL, null);
            return;
        }
        finish(result, TaskStatusEnum.TASK_SUCCESS, null);
        // Open status "2" and valid interfaces follow only when every step succeeded.
        setOpenStatus(args.getId(), "2");
        enableInterfaces(args.getPlatform());
    }

    private static void runStep(String number, Session session) {
        if (STEP_TOKEN.equals(number)) {
            session.signIn();
        } else if (STEP_CATEGORY.equals(number)) {
            downloadCategories(session);
        } else if (STEP_GOODS.equals(number)) {
            downloadGoods(session);
        } else if (STEP_TEMPLATE.equals(number)) {
            importTemplate(session.args);
        } else {
            // Step numbers are matched exactly; any other number fails the step.
            throw new KDBizException(ResManager.loadKDString("未知的初始化步骤：{0}", "PmmEcInitServiceHelper_3",
                    "scm-pmm-servicehelper", number));
        }
    }

    /** The goods classes of a standard, by number. */
    private static Map<String, DynamicObject> classesByNumber(long standardId) {
        Map<String, DynamicObject> classes = new HashMap<>();
        for (DynamicObject goodsClass : BusinessDataServiceHelper.load("mdr_goodsclass",
                "id,number,name,level,parent,longnumber,standard,enable,status",
                new QFilter[] {new QFilter("standard", "=", standardId)})) {
            // Classes are keyed by number; when two share a number, the later one replaces the
            // earlier in the map.
            classes.put(goodsClass.getString("number"), goodsClass);
        }
        return classes;
    }

    /** Puts the platform's categories into its goods-class standard, updating those already there. */
    private static void downloadCategories(Session session) {
        long standardId = standardOf(session.args.getPlatform());
        Map<String, DynamicObject> classes = classesByNumber(standardId);
        List<DynamicObject> toSave = new ArrayList<>();
        for (Map<String, Object> category : EcPlatformApi.categories(session.token())) {
            String number = (String) category.get("number");
            // A parent that is neither already in the standard nor earlier in the list makes the
            // child a top-level class.
            toSave.add(putClass(classes, standardId, number, (String) category.get("name"),
                    (String) category.get("parentnumber")));
        }
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
    }

    /** A goods class of the standard, new or updated, under its parent (by number) one level down. */
    private static DynamicObject putClass(Map<String, DynamicObject> classes, long standardId, String number,
            String name, String parentNumber) {
        DynamicObject goodsClass = classes.get(number);
        if (goodsClass == null) {
            goodsClass = BusinessDataServiceHelper.newDynamicObject("mdr_goodsclass");
            // The id is set at once because children read it as their parent id before anything is
            // saved.
            goodsClass.set("id", DBServiceHelper.genGlobalLongId());
            goodsClass.set("number", number);
            goodsClass.set("standard", standardId);
            // The class is added to the map so later rows in the same run can find it as a parent.
            classes.put(number, goodsClass);
        }
        DynamicObject parent = parentNumber == null ? null : classes.get(parentNumber);
        goodsClass.set("name", name);
        // Level and long number follow the parent. Example: parent 01 at level 1 gives child 0102
        // level 2 and long number 01.0102.
        goodsClass.set("level", parent == null ? 1 : parent.getInt("level") + 1);
        goodsClass.set("parent", parent == null ? 0L : parent.getLong("id"));
        goodsClass.set("longnumber", parent == null ? number : parent.getString("longnumber") + "." + number);
        // Every class touched is enabled and audited, including classes that already existed.
        goodsClass.set("enable", "1");
        goodsClass.set("status", BillStatusEnum.AUDIT.getVal());
        return goodsClass;
    }

    /**
     * Imports the goods-class template the user uploaded ({@code url}) into the platform's standard,
     * keyed by number. Row 2 names the columns ({@code number}, {@code name}, {@code parent.number};
     * an old template writes "caption # key"); data rows follow the header (from row 4, or row 3 in
     * an old template), parents before their children.
     */
    private static void importTemplate(EcInitializeArgs args) {
        if (args.getUrl() == null || args.getUrl().trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未上传商品分类模板。", "PmmEcInitServiceHelper_5",
                    "scm-pmm-servicehelper"));
        }
        Map<String, Integer> columns = new HashMap<>();
        boolean[] oldTemplate = {false};
        List<Map<Integer, String>> rows = new ArrayList<>();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(args.getUrl())) {
            new ExcelReader().read(in, row -> {
                if (row.getRowNum() == 2) {
                    row.getData().forEach((col, key) -> {
                        // One " # " header anywhere marks the whole template as old. For example,
                        // "Code # number" maps to number.
                        oldTemplate[0] |= key.contains(" # ");
                        columns.put(key.contains(" # ") ? key.substring(key.indexOf(" # ") + 3).trim() : key.trim(), col);
                    });
                } else if (row.getRowNum() > (oldTemplate[0] ? 2 : 3) && !row.isEmpty()) {
                    rows.add(row.getData());
                }
            });
        } catch (IOException e) {
            // An I/O failure becomes a business error with the same message.
            throw new KDBizException(e.getMessage());
        }
        long standardId = standardOf(args.getPlatform());
        Map<String, DynamicObject> classes = classesByNumber(standardId);
        List<DynamicObject> toSave = new ArrayList<>();
        for (Map<Integer, String> row : rows) {
            // Without a parent.number column, every imported class is top level.
            toSave.add(putClass(classes, standardId, row.get(columns.get("number")), row.get(columns.get("name")),
                    columns.containsKey("parent.number") ? row.get(columns.get("parent.number")) : null));
        }
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
    }

    /** Downloads the platform's goods, page by page, up to the number of goods asked for. */
    private static void downloadGoods(Session session) {
        EcInitializeArgs args = session.args;
        String platform = args.getPlatform();
        Map<String, Long> classIds = new HashMap<>();
        for (DynamicObject goodsClass : QueryServiceHelper.query("mdr_goodsclass", "id,number",
                new QFilter[] {new QFilter("standard", "=", standardOf(platform))})) {
            classIds.put(goodsClass.getString("number"), goodsClass.getLong("id"));
        }
        // A missing or non-positive skuNum means no limit.
        int wanted = args.getSkuNum() == null || args.getSkuNum() <= 0 ? Integer.MAX_VALUE : args.getSkuNum();
        int done = 0;
        // Download stops at the limit or at the first empty page. Example: skuNum 250 takes pages
        // 1 and 2 (200 goods), then 50 from page 3.
        for (int page = 1; done < wanted; page++) {
            List<Map<String, Object>> goodsPage = EcPlatformApi.goods(session.token(), page, PAGE_SIZE);
            if (goodsPage.isEmpty()) {
                break;
            }
            for (Map<String, Object> item : goodsPage) {
                // The limit can fall inside a page, and the rest of that page is not saved.
                if (done >= wanted) {
                    break;
                }
                saveGoods(item, platform, classIds, args);
                done++;
            }
        }
    }

    private static void saveGoods(Map<String, Object> item, String platform, Map<String, Long> classIds,
            EcInitializeArgs args) {
        // Goods are matched by sku and platform, so downloading again updates goods instead of
        // duplicating them.
        QFilter goodsFilter = new QFilter("number", "=", item.get("sku")).and(new QFilter("source", "=", platform));
        DynamicObject goods = BusinessDataServiceHelper.loadSingle("pbd_mallgoods",
                "id,number,name,source,group,unitid,mainpic,enable,status", new QFilter[] {goodsFilter});
        if (goods == null) {
            goods = BusinessDataServiceHelper.newDynamicObject("pbd_mallgoods");
            goods.set("id", DBServiceHelper.genGlobalLongId());
            goods.set("number", item.get("sku"));
            goods.set("source", platform);
        }
        goods.set("name", item.get("name"));
        // A category missing from the standard leaves the group at 0.
        goods.set("group", classIds.getOrDefault(item.get("categorynumber"), 0L));
        goods.set("unitid", args.getUnitId());
        goods.set("mainpic", item.get("picture"));
        goods.set("enable", Boolean.TRUE);
        goods.set("status", BillStatusEnum.AUDIT.getVal());
        // The goods is saved before its price and status records, which refer to its id.
        SaveServiceHelper.save(new DynamicObject[] {goods});
        long goodsId = goods.getLong("id");

        QFilter byGoods = new QFilter("mallgoods", "=", goodsId);
        DynamicObject price = BusinessDataServiceHelper.loadSingle("pbd_mallgoods_price",
                "id,mallgoods,price,mallprice,curr", new QFilter[] {byGoods});
        if (price == null) {
            price = BusinessDataServiceHelper.newDynamicObject("pbd_mallgoods_price");
            price.set("mallgoods", goodsId);
        }
        price.set("price", item.get("price"));
        price.set("mallprice", item.get("mallprice"));
        price.set("curr", args.getCurrencyId());

        DynamicObject status = BusinessDataServiceHelper.loadSingle("pbd_mallgoods_status",
                "id,mallgoods,mallstatus", new QFilter[] {byGoods});
        if (status == null) {
            status = BusinessDataServiceHelper.newDynamicObject("pbd_mallgoods_status");
            status.set("mallgoods", goodsId);
        }
        // Only a Boolean true counts as on sale; anything else, including the string "true", gives
        // "0".
        status.set("mallstatus", Boolean.TRUE.equals(item.get("onsale")) ? "1" : "0");
        SaveServiceHelper.save(new DynamicObject[] {price, status});
    }

    private static long standardOf(String platform) {
        // A standard that is not a number makes parseLong throw; 0 means the platform has none
        // set.
        long standardId = Long.parseLong(EcApiUtil.getStandard(platform));
        if (standardId == 0L) {
            throw new KDBizException(ResManager.loadKDString("电商平台未设置商品分类标准。", "PmmEcInitServiceHelper_4",
                    "scm-pmm-servicehelper"));
        }
        return standardId;
    }

    /** True when a stop was asked for; the request is then reset. */
    private static boolean takeStopRequest() {
        IAppCache cache = AppCache.get("scm");
        // The key is per tenant, so a stop request reaches only runs of that tenant.
        String key = RequestContext.get().getTenantId() + "_isSuspending";
        if (Boolean.parseBoolean(cache.get(key, String.class))) {
            // The request is removed once read, so one request stops one run and does not carry
            // over to the next.
            cache.remove(key);
            return true;
        }
        return false;
    }

    /** Percent of the steps that succeeded. */
    private static int progress(DynamicObjectCollection rows) {
        if (rows.isEmpty()) {
            return 0;
        }
        int done = 0;
        for (DynamicObject row : rows) {
            if (TaskStatusEnum.TASK_SUCCESS.getValue().equals(row.getString(SUBSTATUS))) {
                done++;
            }
        }
        // Integer percent, rounded down: 2 of 3 steps gives 66.
        return done * 100 / rows.size();
    }

    private static void finish(DynamicObject result, TaskStatusEnum status, String message) {
        result.set("status", status.getValue());
        // A null message keeps the message already on the record.
        if (message != null) {
            result.set(MESSAGE, message);
        }
        // Progress is recomputed so a stopped or failed run shows the share of steps that
        // succeeded.
        result.set("progress", progress(result.getDynamicObjectCollection(ENTRY)));
        save(result);
    }

    private static void save(DynamicObject result) {
        // Every save stamps modifytime.
        result.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {result});
    }

    private static DynamicObject loadResult(Long resultId) {
        return BusinessDataServiceHelper.loadSingle(resultId, RESULT);
    }

    private static void setOpenStatus(Long admitId, String openStatus) {
        DynamicObject[] admits = BusinessDataServiceHelper.load("pmm_ecadmit", "id,openstatus",
                new QFilter[] {new QFilter("id", "=", admitId)});
        for (DynamicObject admit : admits) {
            admit.set("openstatus", openStatus);
        }
        SaveServiceHelper.save(admits);
    }

    private static void enableInterfaces(String platform) {
        DynamicObject[] apiSets = BusinessDataServiceHelper.load("pbd_extsys_apiset",
                "id,entryentity.systype,entryentity.valid",
                new QFilter[] {new QFilter("entryentity.systype", "=", platform)});
        for (DynamicObject apiSet : apiSets) {
            for (DynamicObject row : apiSet.getDynamicObjectCollection("entryentity")) {
                // The load returns whole api sets, so only this platform's rows are made valid and
                // other platforms' rows in the same set stay as they are.
                if (platform.equals(row.getString("systype"))) {
                    row.set("valid", 1);
                }
            }
        }
        SaveServiceHelper.save(apiSets);
    }

    /** The platform sign-in of one run; it signs in when a step first needs the token. */
    private static final class Session {
        private final EcInitializeArgs args;
        private String token;

        private Session(EcInitializeArgs args) {
            this.args = args;
        }

        private String token() {
            // Sign-in happens on first use; a token step signs in again even when a token is
            // already held.
            if (token == null) {
                signIn();
            }
            return token;
        }

        /** Signs in at the platform and keeps the token and its expiry on the admission record. */
        private void signIn() {
            Map<String, Object> answer = EcPlatformApi.token(args.getPlatform(), args.getClientId(),
                    args.getSecretId(), args.getUserAccount(), args.getUserPwd());
            // The expiry is stored as the platform returned it.
            token = (String) answer.get("access_token");
            DynamicObject[] admits = BusinessDataServiceHelper.load("pmm_ecadmit", "id,token,tokenexpiry",
                    new QFilter[] {new QFilter("id", "=", args.getId())});
            for (DynamicObject admit : admits) {
                admit.set("token", token);
                admit.set("tokenexpiry", answer.get("expires_at"));
            }
            SaveServiceHelper.save(admits);
        }
    }
}

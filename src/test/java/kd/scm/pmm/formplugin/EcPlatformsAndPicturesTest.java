package kd.scm.pmm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Forms;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;

/**
 * E-commerce admissions, opening a platform behind its licence check (wizard, progress form,
 * background task, task click), shutting it, the initialization result, upgrading cart lines, goods-obtain
 * schemes and the picture import from a zip.
 */
class EcPlatformsAndPicturesTest extends ConsoleTestBase {

    /** A JD admission (platform 2) whose password is encrypted with the secret "mallsecret"; its steps sign in and download. */
    private static final String JD = """
            {"scm_paramconfig":[{"id":1,"number":"mal_aes_secret","value":"mallsecret"}],
             "bd_supplier":[{"id":301,"number":"S1","name":"JD supplier","mallstatus":"B"}],
             "bd_measureunits":[{"id":701,"number":"PCS","name":"Piece"}],
             "pbd_invoicetype":[{"id":402,"number":"I2"}],"pbd_paytype":[{"id":502,"number":"P2"}],
             "bos_formmeta":[{"id":22,"number":"pbd_mallgoods"}],
             "pmm_ecinitsubtask":[{"id":11,"number":"token","name":"Sign in","handlepage":22},
               {"id":12,"number":"category","name":"Categories"},{"id":13,"number":"goods","name":"Goods","handlepage":22},
               {"id":14,"number":"template","name":"Class template"}],
             "pmm_ecinittask":[{"id":31,"entryentity":[{"subtask":11},{"subtask":12},{"subtask":13}]},
               {"id":32,"entryentity":[{"subtask":14},{"subtask":13}]}],
             "pmm_ecadmit":[{"id":900,"number":"JD","name":"JD mall","platform":"2","status":"C","enable":"1","openstatus":"1",
               "client_id":"jdcid","client_secret":"jdsec","invoiceorgcode":"9131","currency":1,"mesureunits":701,
               "malsupplier":301,"emalemail":"inv@x.com","invoicetype":402,"paytype":502,"skunum":1,"initconfig":31,"standard":850,
               "entryentity":[{"companyorg":100,"mallaccount":"jdbuyer","mallpwd":"89zmzbans4/L8r10b5MPQ1HQa4BrTfx8hLGLJ8v4I+1FQpY="}]}],
             "pbd_extsys_apiset":[{"id":7001,"entryentity":[{"systype":"2","valid":0},{"systype":"3","valid":1}]}],
             "ecapi_account":[{"id":61,"platform":"2","clientid":"jdcid","clientsecret":"jdsec","account":"jdbuyer","password":"jdpass1"}],
             "ecapi_category":[{"id":41,"platform":"2","number":"C1","name":"Office","level":1}],
             "ecapi_goods":[{"id":51,"platform":"2","sku":"100001","name":"Gel pen","categorynumber":"C1","price":2.5,"onsale":true},
               {"id":52,"platform":"2","sku":"100002","name":"Refill","categorynumber":"C1","price":1.0,"onsale":true}]}""";

    /** The arguments the wizard hands to the progress form, for the JD admission. */
    private static final String RUN_ARGS = """
            {"platform":"2","EcInitializeArgs":{"id":900,"platform":"2","clientId":"jdcid","secretId":"jdsec",
             "userAccount":"jdbuyer","userPwd":"jdpass1","unitId":701,"skuNum":1,"taskConfigId":31,"ecInitResultId":4242}}"""
            .replace("\n", "");

    /**
     * Result 4242 of admission 900 failed (status D) at step 11, with steps 12 and 13 still at A.
     * initargs holds the run arguments as an escaped JSON string. Unlike RUN_ARGS, it carries no
     * unitId or taskConfigId.
     */
    private static final String FAILED_RESULT = """
            {"pmm_initresult":[{"id":4242,"emalauth":900,"status":"D","initargs":"{\\"id\\":900,\\"platform\\":\\"2\\",\\"clientId\\":\\"jdcid\\",\\"secretId\\":\\"jdsec\\",\\"userAccount\\":\\"jdbuyer\\",\\"userPwd\\":\\"jdpass1\\",\\"skuNum\\":1,\\"ecInitResultId\\":4242}",
               "entryentity":[{"subtask":11,"substatus":"D"},{"subtask":12,"substatus":"A"},{"subtask":13,"substatus":"A"}]}]}""";

    private DynamicObject record(String entity, long id) {
        // Reads straight from the store; a missing id gives null, which the cart test relies on.
        return Store.get(entity, id);
    }

    /** Opens a form behind its licence check: made through the engine, then the events after preOpenForm. */
    private FormView behindLicence(String formId, Map<String, Object> params, CloseCallBack callBack) {
        // The parameters become the form's custom parameters, and the close callback tells the
        // caller when the wizard closes.
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(params);
        p.setCloseCallBack(callBack);
        // Forms.create makes the view under the current top form; only the events after
        // preOpenForm run, so the licence check done there is skipped.
        return Forms.start(Forms.create(p, console.top()));
    }

    private String largeText() {
        // Fails the test unless the large-text viewer is on top; its text arrives as the
        // largeTextValue custom parameter.
        assertEquals("ide_largertextedit", console.top().getFormId());
        return console.top().getFormShowParameter().getCustomParam("largeTextValue");
    }

    private boolean mustInput(String field) {
        // Casts the control to FieldEdit, so a key that is not a field control throws
        // ClassCastException.
        return ((FieldEdit) console.top().getControl(field)).isMustInput();
    }

    // ------------------------------------------------------------------ admission record

    @Test
    void admissionRequiresFieldsOfItsPlatformFillsTheInvoiceOrgAndSavesOnTokenUpdate() {
        // Platform 9 admission with account and client secret filled, audited (status C), with
        // company row 0 on org 100.
        data("""
                {"bos_org":[{"id":200,"number":"C1","name":"Company C1"}],"bd_measureunits":[{"id":1}],"pbd_paytype":[{"id":1}],"pbd_invoicetype":[{"id":1}],"bd_supplier":[{"id":1}],
                 "pmm_ecadmit":[{"id":900,"number":"E9","platform":"9","status":"C","client_secret":"sec",
                   "paytype":1,"mesureunits":1,"invoicetype":1,"malsupplier":1,"entryentity":[{"companyorg":100,"mallaccount":"acc"}]}]}""");
        run("open pmm_ecadmit 900");
        // For platform 9, account, client secret and pay type are required, but password and
        // e-mail are not.
        assertTrue(mustInput("mallaccount") && mustInput("client_secret") && mustInput("paytype"));
        assertFalse(mustInput("mallpwd") || mustInput("emalemail"));
        // Row 1 takes org 200, then opens the company picker. Setting client_id and clicking
        // updatetoken saves the admission.
        run("addrow entryentity\nset entryentity.companyorg#1 200\nset entryentity.mallaccount#1 acc2\nf7 companyorg 1\nset client_id cid\nclick updatetoken");
        // The invoice org takes the name of org 200.
        assertEquals("Company C1", value("invoiceorg"));
        // The row-1 picker filter excludes the orgs already in rows 0 and 1.
        assertTrue(shown("[f7] companyorg -> bos_org [\"id not in [100, 200]\"]"));
        assertTrue(shown("[success] 失效日期更新成功"));
        // client_id was persisted by the token update without an explicit save.
        assertEquals("cid", record("pmm_ecadmit", 900).getString("client_id"));
        // Modifying the audited admission from the list sets its status back to A.
        run("close\nlist pmm_ecadmit\nselect 900\nclick tblmodify");
        assertEquals("A", record("pmm_ecadmit", 900).getString("status"));
    }

    @Test
    void requiredFieldsFollowTheMallEditionAndThePickersThePlatform() {
        data("""
                {"pmm_ecadmit":[{"id":900,"number":"JD","platform":"2"}],
                 "pbd_invoicetype":[{"id":401,"number":"I9","emaltype":"9"},{"id":402,"number":"I2","emaltype":"2"}],
                 "pbd_ecpaytype":[{"id":602,"emaltype":"2"}],
                 "pbd_paytype":[{"id":501,"number":"P1"},{"id":502,"number":"P2","entryentity":[{"emalpaytypenumber":602}]}],
                 "bd_supplier":[{"id":301,"number":"S1","mallstatus":"B"},{"id":302,"number":"S2","mallstatus":"A"}]}""");
        // For platform 2, each picker keeps only matching rows. Invoice types must have emaltype
        // 2. Pay types must link to an ec pay type of emaltype 2. Suppliers must have mallstatus
        // B.
        run("open pmm_ecadmit 900\nf7 invoicetype\nf7 paytype\nf7 malsupplier");
        assertTrue(mustInput("emalemail") && mustInput("invoiceorgcode") && mustInput("mallpwd"));
        assertTrue(shown("[row] 402 | I2 | null") && !shown("[row] 401 |"));
        assertTrue(shown("[row] 502 | P2 | null") && !shown("[row] 501 |"));
        assertTrue(shown("[row] 301 | S1 | null") && !shown("[row] 302 |"));
        // pl_config shows for platform 2 while proxy stays hidden.
        assertTrue(console.top().isVisible("pl_config") && !console.top().isVisible("proxy"));
        // With defaultmalversion false, platform 3 requires account, password and client_id and
        // hides pl_config.
        data("""
                {"scm_sysparam":[{"id":1,"appid":"UUPIH+47DAK","paramkey":"defaultmalversion","paramvalue":"false"}],
                 "pmm_ecadmit":[{"id":901,"number":"E3","platform":"3"}]}""");
        run("open pmm_ecadmit 901");
        assertTrue(mustInput("mallaccount") && mustInput("mallpwd") && mustInput("client_id"));
        assertFalse(console.top().isVisible("pl_config"));
        run("list pmm_ecadmit");
        // With that parameter loaded, the list hides both the open and the view-result buttons.
        assertFalse(console.top().isVisible("tblopen") || console.top().isVisible("viewresult"));
    }

    // ------------------------------------------------------------------ opening a platform

    @Test
    void openingIsRefusedWithoutTheLicence() {
        data(JD);
        // Both the list button and a direct open of pmm_ecopen are refused for the licence,
        // leaving the list on top.
        run("list pmm_ecadmit\nselect 900\nclick tblopen\nopen pmm_ecopen {\"platform\":\"2\",\"id\":900}");
        assertTrue(shown("[error] No licence for PRO_PMLJD."));
        assertTrue(shown("[refused] pmm_ecopen: No licence for PRO_PMLJD."));
        assertEquals("pmm_ecadmit", console.top().getFormId());
    }

    @Test
    void wizardChecksEachStepThenRunsTheInitializationWithTheUploadedTemplate() {
        data(JD);
        // Admission 909 on platform 9 uses standard 850; its stub account matches the wizard
        // parameters, and its one goods sits in category T111.
        data("""
                {"bd_goodsclassstandard":[{"id":850,"number":"JD"}],
                 "pmm_ecadmit":[{"id":909,"number":"E9","name":"Mall nine","platform":"9","openstatus":"1","standard":850}],
                 "ecapi_account":[{"id":69,"platform":"9","clientid":"c9","clientsecret":"s9","account":"buyer9","password":"p9"}],
                 "ecapi_goods":[{"id":59,"platform":"9","sku":"900001","name":"Paper","categorynumber":"T111","price":20}]}""");
        run("list pmm_ecadmit");
        FormView list = console.top();
        // Values come as strings, as from a list row. config 32 chooses task configuration 32,
        // whose steps are the class template (14) then goods (13).
        Map<String, Object> params = new HashMap<>(JSON.parseObject("""
                {"platform":"9","clientid":"c9","clientsecret":"s9","id":909,"mesureunits":"701","malsupplier":"301",
                 "invoicetype":"402","paytype":"502","companyorg":"100","mallaccount":"buyer9","mallpwd":"p9","skunum":"5","config":32}"""));
        // Closing the wizard calls back the list's first plug-in with action "open".
        behindLicence("pmm_ecopen", params, new CloseCallBack(list.getPlugins().get(0), "open"));
        // The wizard header shows the admission's name.
        assertEquals("Mall nine", ((Label) console.top().getControl("ectypename")).getText());
        run("click btnnext");
        // The first next is refused until the agreement box is ticked.
        assertTrue(shown("[tip] 请先勾选[我已阅读并同意]再进行下一步操作"));
        run("set isagreed true\nclick btnnext\nclick btnnext");
        // The next step's administrative-division data check fails first.
        assertTrue(shown("[tip] 行政区划数据校验不通过，请先升级再进行下一步"));
        // After the check passes, three more steps reach step 4. Ok is then refused because
        // filepath is empty.
        run("click check\nclick btnnext\nclick btnnext\nclick btnnext\nclick btnok");
        assertEquals(4, value("currentstep"));
        assertTrue(shown("[message] 以下字段：[filepath]不能为空，请检查。"));
        // A valid class template lets ok start the run in the progress form.
        run("upload btnupload src/test/resources/h/goodsclass.xlsx\nclick btnok");
        assertEquals("pmm_inittaskrunning", console.top().getFormId());
        assertEquals(2, Forms.all().size());
        // Three task steps finish the run and close the progress form, returning to the list.
        run("task\ntask\ntask");
        assertEquals(list, console.top());
        DynamicObject result = records("pmm_initresult").get(0);
        assertEquals("C", result.getString("status"));
        // A successful run sets openstatus to 2.
        assertEquals("2", record("pmm_ecadmit", 909).getString("openstatus"));
        assertEquals(3, Store.load("mdr_goodsclass", null, null).size());
        // The uploaded template builds three goods classes; the third one's long number joins its
        // ancestors' numbers with dots.
        assertEquals("T1.T11.T111", Store.load("mdr_goodsclass", null, null).get(2).getString("longnumber"));
        // The goods step imported the stub goods into pbd_mallgoods.
        assertEquals("Paper", records("pbd_mallgoods").get(0).getString("name"));
    }

    @Test
    void wizardRefusesATemplateOfAnotherEntityAndResetsTheFile() {
        data(JD);
        run("list pmm_ecadmit");
        // No close callback is needed here; only the upload control is exercised.
        behindLicence("pmm_ecopen", new HashMap<>(Map.of("platform", "9", "id", 900)), null);
        run("upload btnupload src/test/resources/h/wrongentity.xlsx");
        // A workbook for another entity is refused and filepath is left blank.
        assertTrue(shown("[error] 数据模板格式错误，请上传正确格式的数据模板。"));
        assertTrue(kd.bos.dataentity.utils.StringUtils.isBlank(value("filepath")));
        run("upload btnupload src/test/resources/h/goodsclass.xlsx");
        String url = (String) value("filepath");
        // A valid upload stores the file, puts its URL in filepath and shows the file panel.
        assertTrue(url.endsWith("/goodsclass.xlsx") && console.top().isVisible("filepanel"));
        // Reset empties filepath and removes the stored file, so reading the old URL throws.
        run("click btnresetfile");
        assertEquals("", value("filepath"));
        assertThrows(java.io.UncheckedIOException.class, () -> host.Files.get(url));
    }

    @Test
    void progressFormRunsTheJobShowsItsStepsAndClosesWhenDone() {
        data(JD);
        // The arguments go straight to the progress form; after two task steps the job is
        // dispatched and the label shows the third of three steps running.
        run("open pmm_inittaskrunning " + RUN_ARGS + "\ntask\ntask");
        assertTrue(shown("[task] dispatched kd.scm.pmm.formplugin.task.PmmEcInitTask"));
        assertEquals("3/3执行中", ((Label) console.top().getControl("currsteplab")).getText());
        // The third step ends the run and closes the form.
        run("task");
        assertTrue(shown("[close] pmm_inittaskrunning"));
        assertEquals("2", record("pmm_ecadmit", 900).getString("openstatus"));
        // Only one goods record is written, though the stub platform offers two on sale.
        assertEquals(1, records("pbd_mallgoods").size());
        // The platform-2 interface entry of the API settings becomes valid.
        assertEquals(1, record("pbd_extsys_apiset", 7001).getDynamicObjectCollection("entryentity").get(0).getInt("valid"));
        // The run leaves the admission's company account unchanged.
        assertEquals("jdbuyer", records("pmm_ecadmit").get(0).getDynamicObjectCollection("entryentity").get(0).getString("mallaccount"));
    }

    @Test
    void progressFormGoesToTheBackgroundAndItsTaskEntryReopensItOrTheResult() {
        data(JD);
        // Going to the background asks first; yes closes the progress form and returns to the
        // list.
        run("list pmm_ecadmit\nopen pmm_inittaskrunning " + RUN_ARGS + "\ntask\nclick btnback\nanswer yes");
        assertTrue(shown("[confirm] 您确认要把电商初始化转为后台执行？"));
        assertTrue(shown("[background] "));
        assertEquals("pmm_ecadmit", console.top().getFormId());
        // While the run is unfinished, the task entry reopens the progress form.
        run("taskclick");
        assertEquals("pmm_inittaskrunning", console.top().getFormId());
        // Once another step ends the run, the task entry opens result 4242 instead, with the
        // failed panel hidden.
        run("close\ntask\ntaskclick");
        assertEquals("pmm_initresult", console.top().getFormId());
        assertEquals(4242L, console.top().getModel().getDataEntity().getPkValue());
        assertFalse(console.top().isVisible("faildpanel"));
    }

    @Test
    void cancellingStopsTheRunBeforeItsNextStepAndMissingArgumentsAreRefused() {
        data(JD);
        // Cancel takes effect at the next task step: the result is marked failed with the
        // termination message, and btnback leaves the progress form on top.
        run("open pmm_inittaskrunning " + RUN_ARGS + "\ntask\nclick btncancel\ntask\nclick btnback");
        DynamicObject result = record("pmm_initresult", 4242);
        assertEquals("D", result.getString("status"));
        assertEquals("初始化已被终止。", result.getString("message"));
        assertEquals("pmm_inittaskrunning", console.top().getFormId());
        // Arguments without EcInitializeArgs are refused with a tip when the first step runs.
        run("open pmm_inittaskrunning {\"platform\":\"2\"}\ntask");
        assertTrue(shown("[tip] 电商初始化参数异常，请联系管理员。"));
    }

    // ------------------------------------------------------------------ shutting, cart upgrade

    @Test
    void shuttingMarksTheAdmissionTakesItsGoodsDownAndClosesItsInterfaces() {
        data(JD);
        // Goods 5001 comes from source 2 and goods 5002 from source 3; both are on sale (status
        // 1).
        data("""
                {"pbd_mallgoods":[{"id":5001,"number":"G1","source":"2"},{"id":5002,"number":"G2","source":"3"}],
                 "pbd_mallgoods_status":[{"id":6001,"mallgoods":5001,"mallstatus":"1"},{"id":6002,"mallgoods":5002,"mallstatus":"1"}]}""");
        // Shutting accepts exactly one selected row.
        run("list pmm_ecadmit\nselect 900 901\nclick tblshut");
        assertTrue(shown("[tip] 只能选择一行数据"));
        run("select 900\nclick tblshut");
        // Only the status record of source-2 goods is taken down, through the download operation.
        assertTrue(shown("[op] download pbd_mallgoods_status [6001]"));
        assertTrue(shown("[success] 商城外部接口关闭成功"));
        // Shutting sets openstatus to 3 and invalidates the platform-2 interface entry, while the
        // platform-3 entry stays valid.
        assertEquals("3", record("pmm_ecadmit", 900).getString("openstatus"));
        assertEquals(0, record("pbd_extsys_apiset", 7001).getDynamicObjectCollection("entryentity").get(0).getInt("valid"));
        assertEquals(1, record("pbd_extsys_apiset", 7001).getDynamicObjectCollection("entryentity").get(1).getInt("valid"));
        assertEquals("0", record("pbd_mallgoods_status", 6001).getString("mallstatus"));
        assertEquals("1", record("pbd_mallgoods_status", 6002).getString("mallstatus"));
    }

    @Test
    void shuttingWithGoodsOperationAsksFirst() {
        data(JD);
        // With ec_product_op on, shutting must ask first.
        data("""
                {"scm_sysparam":[{"id":1,"appid":"UUPIH+47DAK","paramkey":"ec_product_op","paramvalue":"true"}]}""");
        // Answering no leaves the admission open (openstatus 1); answering yes shuts it.
        run("list pmm_ecadmit\nselect 900\nclick tblshut\nanswer no");
        assertTrue(shown("[confirm] 启用电商商品运营情况下，停用电商会同时将企业端商品也全部下架。"));
        assertEquals("1", record("pmm_ecadmit", 900).getString("openstatus"));
        run("click tblshut\nanswer yes");
        assertEquals("3", record("pmm_ecadmit", 900).getString("openstatus"));
    }

    @Test
    void cartUpgradeCopiesAuditedJdGoodsAndRelinksTheCartLines() {
        data(JD);
        // Goods 5001 is audited and 5002 is not; both come from source 2. Cart lines refer to them
        // by number in remark.
        data("""
                {"mdr_goodsclass":[{"id":801,"number":"GC","name":"Pens"}],
                 "pbd_mallgoods":[{"id":5001,"number":"G1","name":"Gel pen","status":"C","enable":"1","source":"2","group":801,"mainpic":"p.jpg"},
                   {"id":5002,"number":"G2","name":"Pencil","status":"A","enable":"1","source":"2"}],
                 "mal_shopcartbill":[{"id":1,"goodsource":"2","remark":"G1"},{"id":2,"goodsource":"2","remark":"G2"}]}""");
        // The upgrade copies only audited 5001 into pmm_prodmanage under the same id.
        run("list pmm_ecadmit\nclick updateshop");
        assertTrue(shown("[success] 数据已完成升级"));
        DynamicObject goods = record("pmm_prodmanage", 5001);
        assertEquals("Gel pen", goods.getString("name"));
        // Supplier 301 and unit 701 come from admission 900's malsupplier and mesureunits;
        // category 801 comes from the goods' group.
        assertEquals(301L, goods.getDynamicObject("supplier").getPkValue());
        assertEquals(701L, goods.getLong("unit"));
        assertEquals(801L, goods.getLong("category"));
        assertEquals("C", goods.getString("status"));
        assertNull(record("pmm_prodmanage", 5002));
        assertEquals(5001L, record("mal_shopcartbill", 1).getLong("goods"));
    }

    // ------------------------------------------------------------------ initialization result

    @Test
    void resultOfAFailedRunShowsItsPanelsLinksItsStepsAndRetries() {
        data(JD);
        run("list pmm_ecadmit\nselect 900\nclick viewresult");
        // Before any result exists, viewing results only shows a tip.
        assertTrue(shown("[tip] 未查询到初始化结果信息"));
        data(FAILED_RESULT);
        // Row 1 is step 12, still at A, so its link gives a tip. Row 0 is step 11, whose handle
        // page 22 is the pbd_mallgoods form, so its link opens that list.
        run("click viewresult\nlink handlepage 1\nlink handlepage 0");
        assertTrue(shown("[tip] 当前任务未执行"));
        assertTrue(shown("[list] pbd_mallgoods: 0 rows"));
        run("close");
        FormView result = console.top();
        // Closing the list returns to the result, which shows the failed panel and manual
        // handling.
        assertTrue(result.isVisible("faildpanel") && result.isVisible("manualhandle") && !result.isVisible("successpanel"));
        // A retry reruns the steps with the stored arguments and succeeds: the result becomes C,
        // the panels swap and the admission opens.
        run("click retry");
        assertTrue(shown("[success] 重试成功,请刷新查看进度"));
        assertEquals("C", record("pmm_initresult", 4242).getString("status"));
        assertTrue(result.isVisible("successpanel") && !result.isVisible("faildpanel"));
        assertEquals("2", record("pmm_ecadmit", 900).getString("openstatus"));
        run("click viewindex");
        assertTrue(shown("[url] http://localhost/ierp/kingdee/scm/mainpagenew/mainpage.html#/"));
    }

    @Test
    void manualHandleSkipsTheFailedStepAndStopEndsTheNextRun() {
        data(JD);
        data(FAILED_RESULT);
        // Copy 4243 has step 11 done and step 12 failed.
        data(FAILED_RESULT.replace("4242", "4243").replace("\"substatus\":\"D\"},{\"subtask\":12,\"substatus\":\"A\"",
                "\"substatus\":\"C\"},{\"subtask\":12,\"substatus\":\"D\""));
        // Manual handling marks step 12 done and goes on from step 13. Goods are fetched, but no
        // goods classes are made.
        run("open pmm_initresult 4243\nclick manualhandle");
        assertTrue(shown("[tip] 手工标过成功，任务将从当前标记成功的下一条开始执行"));
        assertEquals("C", record("pmm_initresult", 4243).getString("status"));
        assertEquals(1, records("pbd_mallgoods").size());
        assertTrue(records("mdr_goodsclass").isEmpty());
        // After stop, the retry ends terminated: the result is failed with the termination
        // message.
        run("close\nopen pmm_initresult 4242\nclick stop\nclick retry");
        assertTrue(shown("[success] 已向后台发送终止指令，请刷新等待运行终止"));
        assertEquals("初始化已被终止。", record("pmm_initresult", 4242).getString("message"));
        assertEquals("D", record("pmm_initresult", 4242).getString("status"));
    }

    // ------------------------------------------------------------------ goods-obtain schemes

    private static final String SCHEMES = """
            {"bd_measureunits":[{"id":701,"number":"PCS","name":"Piece"}],"bd_supplier":[{"id":301,"number":"S1","name":"Office Co"}],
             "mdr_goodsclass":[{"id":801,"number":"GC1","name":"Pens","level":3}],
             "pmm_ecadmit":[{"id":900,"platform":"2","enable":true,"openstatus":"2","tenantid":"tenant1"},
               {"id":901,"platform":"5","enable":true,"openstatus":"3","tenantid":"tenant1"}],
             "pmm_prodpool":[{"id":3101,"goods":3001,"mallstatus":"A","salestatus":"C"},{"id":3102,"goods":3002,"mallstatus":"B","salestatus":"A"}],
             "pmm_prodmanage":[{"id":3001,"number":"A001","name":"Stapler","source":"1","unit":701,"supplier":301,"shopprice":12.5,
               "category":801,"protocolentry":[{"prodpool":3101}]},{"id":3002,"number":"B002","source":"1","protocolentry":[{"prodpool":3102}]}],
             "pbd_esmapping_property":[{"id":71,"number":"ms","mappingfield":"mallstatus","indexentity":"pmm_prodpool"},
               {"id":72,"number":"ms","mappingfield":"mallstatus","indexentity":"pbd_mallgoods_status"}],
             "pbd_mallgoods":[{"id":5001,"name":"Gel pen","source":"2","enable":true,"unitid":701,"group":801},
               {"id":5002,"name":"Refill","source":"2","enable":true,"group":801}],
             "pbd_mallgoods_status":[{"id":6001,"mallgoods":5001,"mallstatus":"1"},{"id":6002,"mallgoods":5002,"mallstatus":"0"}],
             "pbd_mallgoods_price":[{"id":6101,"mallgoods":5001,"price":2.5}],
             "pmm_prodobtain":[{"id":950,"number":"OB-JD","platform":"2","acquisition_mode":"2","categorys":[{"fbasedataid":801}]}]}""";

    @Test
    void schemeOffersOpenedPlatformsKeepsItsFilterAndFillsItsGoodsRows() {
        data(SCHEMES);
        // With no platform chosen, the filter grid works on pmm_prodpool; range 8 also sets limit
        // to 8.
        run("open pmm_prodobtain\nset number OB1\nset acquisition_mode 3\nfilter filtergridap mallstatus = A\nset range 8");
        // The platform choices leave out 5, whose admission is shut.
        assertEquals(java.util.List.of("1", "2"), ((ComboEdit) console.top().getControl("platform")).getComboItems().stream()
                .map(i -> i.getValue()).toList());
        assertTrue(shown("[filter] filtergridap pmm_prodpool columns [mallstatus]"));
        assertEquals(8, value("limit"));
        // The goods picker for pmm_prodmanage obeys the saved filter (mallstatus A), so only 3001
        // shows.
        run("addrow entryentity\nset entryentity.source#0 pmm_prodmanage\nf7 goods 0\npick 3001\nop save");
        assertTrue(shown("[row] 3001 | A001 | Stapler") && !shown("[row] 3002 |"));
        // Index 0 is fixture scheme 950, so index 1 is the one just saved.
        long id = records("pmm_prodobtain").get(1).getLong("id");
        run("close\nopen pmm_prodobtain " + id + "\nfilter filtergridap");
        // Reopening restores the saved filter row, and the goods row shows its supplier's name.
        assertTrue(shown("rows [{\"fieldName\":\"mallstatus\",\"compareType\":\"=\",\"value\":\"A\"}]"));
        assertEquals("Office Co", console.top().getModel().getValue("goodssupplier", 0));
        run("click tblobtain");
        // Manual mode (3) obtains nothing here; the count appears in the message.
        assertEquals("方案OB1获取到0个商品。", largeText());
        run("close\nclose\nopen pmm_prodobtain\nset number OB2\nset platform 2\nset acquisition_mode 3\nfilter filtergridap");
        // With platform 2 chosen, the filter grid switches to pbd_mallgoods_status.
        assertTrue(shown("[filter] filtergridap pbd_mallgoods_status columns [mallstatus]"));
        // Category mode (2) on category 801 obtains one goods, and the message continues after the
        // count.
        run("set acquisition_mode 2\nf7 categorys\npick 801\nop save\nclick tblobtain");
        assertTrue(largeText().startsWith("方案OB2获取到1个商品。"));
    }

    @Test
    void obtainFromTheListShowsTheGoodsTheSchemeYields() {
        data(SCHEMES);
        run("list pmm_prodobtain\nselect 950\nclick tblobtain");
        // The message is followed by the obtained goods as JSON, here goods 5001 with its source
        // name.
        assertTrue(largeText().startsWith("方案OB-JD获取到1个商品。\n{"));
        assertTrue(largeText().contains("\"goodsid\":5001") && largeText().contains("\"source_name\":\"京东\""));
    }

    // ------------------------------------------------------------------ pictures

    private static final String GOODS = """
            {"pmm_prodmanage":[{"id":3001,"number":"A001","name":"Stapler"},
               {"id":3002,"number":"B002","name":"Folder","thumbnail":"/t1/b002.jpg"}],
             "pmm_prodpool":[{"id":3101,"goods":3001,"mallstatus":"A"},{"id":3102,"goods":3002,"mallstatus":"B"}]}""";

    @Test
    void zipPicturesFillTheRowsAndSavingMovesThemOntoTheGoods() {
        data(GOODS);
        // Saving before any upload fails on row 1's empty main picture.
        run("open pmm_importpicture {\"goodsIds\":[3001]}\nclick bar_save");
        assertTrue(shown("[message] 保存图片失败 | 第1行主图为空。"));
        // The zip is read in a background step; two pictures match, and they land in the rows as
        // temporary file URLs.
        run("upload advcontoolbarap src/test/resources/h/pics.zip\ntask");
        assertTrue(shown("[confirm] 上传成功，有效导入2张图片。"));
        assertTrue(((String) console.top().getModel().getValue("picture1", 0)).startsWith("http://localhost/ierp/tempfile/"));
        // Saving runs in the background. It publishes pool row 3101, reindexes goods 3001, and
        // moves the picture to a permanent name built from the goods number and picture position.
        run("answer ok\nclick bar_save\ntask");
        assertTrue(shown("[success] 保存图片成功。"));
        assertTrue(shown("[op] soldpublish pmm_prodpool [3101]") && shown("[index] put pmm_prodmanage 3001"));
        String thumbnail = record("pmm_prodmanage", 3001).getString("thumbnail");
        assertTrue(thumbnail.endsWith("/A001_1.jpg"));
        assertEquals(446, host.Files.read(host.Files.get(thumbnail)).length); // the picture's own bytes, no padding
        DynamicObject attachment = records("bos_attachment").get(0);
        assertEquals(thumbnail, attachment.getString("url"));
        // The attachment record points at the moved file and keeps an empty page id.
        assertEquals("", attachment.getString("pageid"));
    }

    @Test
    void badZipsAreRefusedAndGoodsWithPicturesAskBeforeCovering() {
        data(GOODS);
        run("open pmm_importpicture {\"goodsIds\":[3001]}\nupload advcontoolbarap src/test/resources/h/folder.zip");
        // A zip containing a folder is refused outright.
        assertTrue(shown("[error] 图片压缩包内含有文件夹，请重新上传图片资源包。"));
        run("close\nopen pmm_importpicture {\"goodsIds\":[3001,3002]}\nupload advcontoolbarap src/test/resources/h/badname.zip");
        // Goods 3002 already has a picture, so the upload first opens a coverage choice.
        assertTrue(shown("[open] pbd_picuploadcmf {\"params\":{\"param\":\"coverageConfirm\",\"hiddenLabel\":\"increase\"}}"));
        // Choosing keep leaves 3002's pictures alone; one picture is imported and the misnamed
        // ones are reported.
        run("close \"keep\"\ntask");
        assertTrue(shown("[confirm] 上传成功，有效导入1张图片，部分商品图片命名格式错误，导入失败。"));
        run("answer ok\nupload advcontoolbarap src/test/resources/h/pics.zip\nclose \"keep\"\ntask");
        assertTrue(shown("[confirm] 上传成功，有效导入1张图片。"));
        // A second upload with keep again imports one picture, and 3002's thumbnail stays as it
        // was.
        assertEquals("/t1/b002.jpg", console.top().getModel().getValue("thumbnail", 1));
    }

    @Test
    void savingSkipsAttachmentsThatAreNotTemporaryFiles() {
        data(GOODS);
        data("""
                {"bos_attachment":[{"id":90,"name":"b002.jpg","url":"/t1/b002.jpg","tempfile":"0","status":"B"}]}""");
        run("open pmm_importpicture {\"goodsIds\":[3001,3002]}\nupload advcontoolbarap src/test/resources/h/pics.zip");
        run("close \"keep\"\ntask\nanswer ok\nclick bar_save\ntask");
        assertTrue(shown("[success] 保存图片成功。"));
        // Goods 3001 gets its second picture. Goods 3002 and attachment 90 are left untouched.
        assertTrue(record("pmm_prodmanage", 3001).getString("picture1").endsWith("/A001_2.png"));
        assertEquals("/t1/b002.jpg", record("pmm_prodmanage", 3002).getString("thumbnail"));
        assertEquals("/t1/b002.jpg", record("bos_attachment", 90).getString("url"));
    }
}

/*
 * Lets a user attach pictures to a list of goods rows. When the form opens it loads each good's
 * stored main image and up to four extra pictures into the entry grid. The user then uploads a zip
 * of images, which is checked and handed to a background job; if rows already had images, a modal
 * prompt first asks whether to overwrite. When that job closes, its result map is written onto the
 * rows and registered as temporary attachments. Saving requires a main image on every row and
 * dispatches a second job with the rows' image values. The page cache links these steps across
 * requests: per-good "_thumbnail"/"_picture" markers, "hiddenLabel", "uploadZipUrl", "coverFlag"
 * and the upload flag.
 */
package kd.scm.pmm.formplugin;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.algo.util.io.IOUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.malcore.constant.MalConstant;

/**
 * Registers as the upload listener on the advanced toolbar, so files uploaded there reach
 * upload(UploadEvent).
 */
public class PmmImportPicturePlugin extends AbstractFormPlugin implements UploadListener {

    private static Log log = LogFactory.getLog(PmmImportPicturePlugin.class);

    /**
     * Page-cache key set to "true" once an import job's results are applied to the rows, and
     * removed when the save job reports success.
     */
    private static String UPLOAD_FLAG = "uploadFlag";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Toolbar advToolBar = (Toolbar)this.getControl("advcontoolbarap");
        // The toolbar may be missing from the layout; without it no click or upload listener is
        // registered.
        if (null != advToolBar) {
            advToolBar.addItemClickListener(this);
            advToolBar.addUploadListener(this);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The caller passes the goods ids as a List<Long>; without them no rows are created and
        // the grid stays empty.
        Object goodsIds = customParams.get("goodsIds");
        if(Objects.nonNull(goodsIds)){
            allotEntity((List<Long>) goodsIds);
        }
    }
    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded file is used; an event with no URLs does nothing.
        if (urls.length > 0) {
            String zipUrl = (String)urls[0];
            DynamicObjectCollection dynList = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            boolean thumbnailFlag = false;
            boolean pictureFlag = false;
            for (DynamicObject dyn : dynList) {
                DynamicObject goods = dyn.getDynamicObject("goods");
                if (goods == null) {
                    continue;
                }
                // These markers are written only by allotEntity, so they reflect images the goods
                // had when the form opened, not images from earlier uploads in this session.
                // Example: good "A" with a stored thumbnail has "A_thumbnail"="true", so the
                // overwrite prompt is shown.
                thumbnailFlag = thumbnailFlag || "true".equals(this.getPageCache().get(goods.getString("number") + "_thumbnail"));
                pictureFlag = pictureFlag || "true".equals(this.getPageCache().get(goods.getString("number") + "_picture"));
                // One row with existing images is enough to require the prompt, so the scan stops
                // there.
                if (thumbnailFlag || pictureFlag) {
                    break;
                }
            }
            if (!thumbnailFlag && !pictureFlag) {
                // No row holds an image, so overwriting cannot lose anything and the prompt is
                // skipped.
                this.uploadZipFile(zipUrl, true);
            }
            else {
                // The modal's answer arrives later through closedCallBack in another request, so
                // the zip URL is kept in the page cache until then.
                this.getPageCache().put("uploadZipUrl", zipUrl);
                this.showConfirmPage("coverageConfirm");
            }
        }
    }

    /**
     * 显示是否覆盖页面
     */
    private void showConfirmPage(String closeCallBackId) {
        // The callback id is also sent as the "param" custom parameter, and closedCallBack matches
        // the returned action id against it. hiddenLabel is the value allotEntity computed.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pbd_picuploadcmf");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("param", closeCallBackId);
        param.setCustomParam("hiddenLabel", this.getPageCache().get("hiddenLabel"));
        param.setCloseCallBack(new CloseCallBack(this, closeCallBackId));
        this.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent callBackEvent) {
        super.closedCallBack(callBackEvent);

        String actionId = callBackEvent.getActionId();
        Object returnData = callBackEvent.getReturnData();

        // A null return means the modal closed without a choice, so nothing is uploaded. Any reply
        // other than "cover" uploads without overwriting, filling only empty image fields.
        if (returnData != null && "coverageConfirm".equals(actionId)) {
            String zipUrl = this.getPageCache().get("uploadZipUrl");
            this.uploadZipFile(zipUrl, "cover".equals(returnData.toString()));
        }


        //获取任务处理返回值
        if ("taskcloseback".equals(actionId) && returnData != null) {

            // Result of the save job from dotask. The payload is nested JSON: the "taskinfo"
            // string becomes a map whose "data" value is another JSON string holding "success" as
            // the string "true".
            Map taskinfo = SerializationUtils.fromJsonString((String)((Map)returnData).get("taskinfo"), Map.class);
            if (taskinfo != null && taskinfo.get("data") != null) {
                Map data = SerializationUtils.fromJsonString(taskinfo.get("data").toString(), Map.class);
                if ("true".equals(data.get("success"))) {
                    // Clearing coverFlag means a later save passes the default of true again.
                    this.getPageCache().remove(UPLOAD_FLAG);
                    this.getPageCache().remove("coverFlag");

                    this.getView().showSuccessNotification(ResManager.loadKDString("保存图片成功。", "PmmImportPicturePlugin_9", "scm-pmm-formplugin", new Object[0]));

                }
            }
        }
        if ("importtaskcloseback".equals(actionId) && returnData != null) {
            try {
                // Save is disabled while import results are applied and re-enabled in finally even
                // if that fails; any exception appears only as an error notification.
                getView().setEnable(false, new String[] {"bar_save"});
                importtaskcloseback(returnData);
            }
            catch (Exception e) {
                this.getView().showErrorNotification(e.getMessage());
            }
            finally {
                getView().setEnable(true, new String[] {"bar_save"});
            }
        }
    }

    private void importtaskcloseback(Object returnData) {
        // Expects the import job's data to carry "coverflag", "picListMap" and "result". Parse
        // failures propagate to closedCallBack, which shows them as a notification.
        Map taskinfo = SerializationUtils.fromJsonString((String) ((Map) returnData).get("taskinfo"), Map.class);
        if (null != taskinfo && null != taskinfo.get("data")) {
            Map data = SerializationUtils.fromJsonString(taskinfo.get("data").toString(), Map.class);
            if ("true".equals(data.get("success"))) {
                boolean coverFlag = Boolean.parseBoolean(data.get("coverflag").toString());
                Map<String, Map<Object, Map<String, String>>> picListMap = (Map)data.get("picListMap");
                int result = Integer.parseInt(data.get("result").toString());
                int successNum = this.setImageInfo(picListMap, coverFlag);
                // Stored as a string so dotask can forward the overwrite choice to the save job.
                this.getPageCache().put("coverFlag", coverFlag ? "true" : "false");
                this.getPageCache().put(UPLOAD_FLAG, "true");
                // As the message texts state, result 1 means some file names had the wrong format,
                // 2 means some goods exceeded the picture limit, and any other value is a plain
                // success; each message reports the count from setImageInfo.
                if (result == 1) {
                    this.getView().showConfirm(ResManager.loadKDString("上传成功，有效导入{0}张图片，部分商品图片命名格式错误，导入失败。", "PmmImportPicturePlugin_8", "scm-pmm-formplugin", new Object[]{successNum}), MessageBoxOptions.OK);
                } else if (result == 2) {
                    this.getView().showConfirm(ResManager.loadKDString("上传成功，有效导入{0}张图片，部分商品的图片超出系统限制，仅支持上传5张图片。", "PmmImportPicturePlugin_0", "scm-pmm-formplugin", new Object[]{successNum}), MessageBoxOptions.OK);
                } else {
                    this.getView().showConfirm(ResManager.loadKDString("上传成功，有效导入{0}张图片。", "PmmImportPicturePlugin_1", "scm-pmm-formplugin", new Object[]{successNum}), MessageBoxOptions.OK);
                }
            }
        }
    }

    private void uploadZipFile(String zipFileUrl, boolean coverFlag) {
        log.info("zipFileUrl=" + zipFileUrl + ";coverFlag=" + coverFlag);
        // The zip is validated before any job starts; a non-empty message stops the upload.
        String message = this.checkValidImgZip(zipFileUrl);
        if (StringUtils.isNotEmpty(message)) {
            this.getView().showErrorNotification(message);
        } else {
            try {
                doImportTask(zipFileUrl, coverFlag);
            } catch (KDBizException e) {
                this.getView().showErrorNotification(e.getMessage());
            }

        }
    }

    /**
     * 将图片信息放到实体上
     *
     * @return 返回有效的图片个数
     */
    private int setImageInfo(Map<String, Map<Object, Map<String, String>>> picListMap, boolean coverFlag) {
        // picListMap is keyed by good number, then by slot key. Key "1" is the thumbnail; any
        // other key n fills "picture"+(n-1), so key "3" fills picture2. Each inner map carries
        // "url", a relative path prefixed here with the domain context URL and "/", and optionally
        // "name". The return value sums the 1s from setImageUrl.
        DynamicObjectCollection dynList = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        String domianUrl = UrlService.getDomainContextUrl() + "/";
        // Capacity assumes at most five images per row.
        List<Map<String, String>> pictureUrlList = new ArrayList<>(dynList.size() * 5);
        int successNum = 0;
        for (int i = 0; i < dynList.size(); i++) {
            DynamicObject entry = dynList.get(i);
            DynamicObject goods = entry.getDynamicObject("goods");
            String number = goods.getString("number");
            Map<Object, Map<String, String>> picMap = picListMap.get(number);
            // Goods with no images in the job result are skipped.
            if (picMap != null) {
                for (Map.Entry<Object, Map<String, String>> picEntry : picMap.entrySet()) {
                    if ("1".equals(picEntry.getKey())) {
                        successNum += setImageUrl(entry, "thumbnail", domianUrl, picEntry.getValue(), coverFlag, pictureUrlList);
                    } else {
                        // Slot keys other than "1" must be numeric strings, or parseInt throws.
                        successNum += setImageUrl(entry, "picture" + (Integer.parseInt(picEntry.getKey().toString()) - 1), domianUrl, picEntry.getValue(), coverFlag, pictureUrlList);
                    }
                }
            }
        }

        //将图片附加到附件面板
        this.saveTempAttachments(pictureUrlList);
        // Sends the changed image fields to the client.
        this.getView().updateView();
        return successNum;
    }

    /**
     * 设置分录图片URL
     */
    private int setImageUrl(DynamicObject uploadEntry, String imageKey, String domianUrl, Map<String, String> urlMap,
                            boolean coverFlag, List<Map<String, String>> pictureUrlList) {
        // Returns 1 when the field was written and 0 otherwise. With coverFlag false only empty
        // fields are filled: a row whose thumbnail is already set keeps it and counts 0. An empty
        // or null map also counts 0.
        int success = 0;
        if (urlMap == null || urlMap.isEmpty()) {
            return 0;
        }
        String picture = uploadEntry.getString(imageKey);
        if (coverFlag) {
            uploadEntry.set(imageKey, domianUrl + urlMap.get("url"));
            // The job's map with its relative URL is queued, not the domain-prefixed value stored
            // on the row.
            pictureUrlList.add(urlMap);
            success = 1;
        } else if (StringUtils.isEmpty(picture)) {
            uploadEntry.set(imageKey, domianUrl + urlMap.get("url"));
            pictureUrlList.add(urlMap);
            success = 1;
        }
        return success;
    }

    /**
     * 保存商品图片临时附件
     *
     */
    private List<DynamicObject> saveTempAttachments(List<Map<String, String>> pictureUrlList) {
        // Builds one attachment descriptor per written image and saves them against the
        // "pmm_importpicture" entity under the current page id.
        List<Map<String, Object>> attachmentList = new ArrayList<>(pictureUrlList.size());
        for (Map<String, String> pictureUrl : pictureUrlList) {
            Map<String, Object> attachment = this.saveUrlFile2TempAttachment(pictureUrl.get("name"), pictureUrl.get("url"));
            attachmentList.add(attachment);
        }
        return AttachmentFieldServiceHelper.saveAttachments("pmm_importpicture", this.getView().getPageId(), attachmentList);
    }

    /**
     * 检查zip文件中的图片文件
     */
    private String checkValidImgZip(String url) {
        // Returns null when the zip is acceptable, otherwise a localized message for the first
        // failing entry. The zip must have at least one entry, no directories, names ending in one
        // of the MalConstant.IMG_NAME_LIST suffixes, and declared sizes of at most 1048576 bytes
        // (1 MB). Entry names are decoded as GBK.
        TempFileCache fileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        ZipInputStream zipInputStream = null;
        InputStream inputStream = null;
        BufferedInputStream buffInputStream = null;
        String errorMessage;
        try {
            inputStream = fileCache.getInputStream(url);
            // Adding one keeps the buffer size positive even when available() returns 0, which
            // BufferedInputStream requires.
            buffInputStream = new BufferedInputStream(inputStream, inputStream.available() + 1);
            zipInputStream = new ZipInputStream(buffInputStream, Charset.forName("GBK"));
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            if (zipEntry == null) {
                return ResManager.loadKDString("图片压缩包内没有图片文件，请重新上传图片资源包。", "PmmImportPicturePlugin_5", "scm-pmm-formplugin", new Object[0]);
            }

            while (null != zipEntry) {
                if (zipEntry.isDirectory()) {
                    return ResManager.loadKDString("图片压缩包内含有文件夹，请重新上传图片资源包。", "PmmImportPicturePlugin_7", "scm-pmm-formplugin", new Object[0]);
                }
                if (!this.isImgName(zipEntry.getName())) {
                    return ResManager.loadKDString("检测到{0}文件不属于图片文件，请重新上传图片资源包。", "PmmImportPicturePlugin_3", "scm-pmm-formplugin", new Object[]{zipEntry.getName()});
                }
                long size = zipEntry.getSize();
                if (size > 1048576L) {
                    return ResManager.loadKDString("图片({0})大小不能超过1M。", "PmmImportPicturePlugin_6", "scm-pmm-formplugin", new Object[]{zipEntry.getName()});
                }
                zipEntry = zipInputStream.getNextEntry();
            }

            return null;
        } catch (Exception e) {
            log.error("checkValidImgZip create InputStream error is ", e);
            errorMessage = ResManager.loadKDString("压缩包解析异常，请查看日志分析。", "PmmImportPicturePlugin_4", "scm-pmm-formplugin", new Object[0]);
        } finally {
            // The finally block also runs after the early returns above, so the streams are closed
            // on every path.
            IOUtils.closeQuietly(buffInputStream);
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(zipInputStream);
        }

        return errorMessage;
    }

    private boolean isImgName(String name) {
        for (String imgName : MalConstant.IMG_NAME_LIST) {
            // Lower-casing with Locale.ROOT makes the suffix match independent of the server's
            // default locale, so "A.JPG" matches as "a.jpg" would.
            if (name.toLowerCase(Locale.ROOT).endsWith(imgName)) {
                return true;
            }
        }
        return false;
    }


    private void allotEntity(List<Long> goodsIdsList){
        // Queries pmm_prodmanage for the given ids and creates one row per good found, in query
        // order; ids with no match produce no row. Each good's stored thumbnail and picture1 to
        // picture4 are copied onto its row.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObjectCollection goodsList = QueryServiceHelper.query("pmm_prodmanage",
                "id,number,thumbnail,picture1,picture2,picture3,picture4",
                new QFilter[]{new QFilter("id", "in", goodsIdsList)});

        String hiddenLabel = "";
        // Values are set per field and row index i, then all rows are created in one batch at the
        // end.
        TableValueSetter ts = new TableValueSetter(new String[0]);
        for (int i = 0; i < goodsList.size(); i++) {
            DynamicObject dynamicObject = goodsList.get(i);
            String number = dynamicObject.getString("number");
            ts.set("goods", dynamicObject.getLong("id"), i);
            if (StringUtils.isNotBlank(dynamicObject.get("thumbnail"))) {
                ts.set("thumbnail", dynamicObject.get("thumbnail"), i);
                this.getPageCache().put(number + "_thumbnail", "true");
            }
            else {
                // hiddenLabel becomes "increase" if any good lacks a thumbnail or any of its four
                // pictures, otherwise it stays empty. Example: a good with only a thumbnail and
                // picture1 has empty picture2 to picture4, so it gives "increase".
                hiddenLabel = "increase";
            }
            // j runs from 1 to 4, matching the picture1 to picture4 fields selected in the query.
            for (int j = 1; j < 5; j++) {
                String pictureKey = "picture" + j;
                String picture = dynamicObject.getString(pictureKey);
                if (StringUtils.isNotEmpty(picture)) {
                    ts.set(pictureKey, picture, i);
                    // One non-empty picture is enough to mark the good, so upload() will ask
                    // before overwriting.
                    this.getPageCache().put(number + "_picture", "true");
                }
                else {
                    hiddenLabel = "increase";
                }
            }
        }
        this.getPageCache().put("hiddenLabel", hiddenLabel);
        model.batchCreateNewEntryRow("entryentity", ts);
    }

    /**
     * 构建url文件对应的临时附件信息
     */
    private Map<String, Object> saveUrlFile2TempAttachment(String imageName, String imageUrl) {
        // If no name is given, the last path segment of the URL is used (47 is '/'). For example,
        // "a/b/c.jpg" gives "c.jpg". A URL whose only slash is at index 0, such as "/x.jpg", is
        // kept whole because the check needs an index above 0.
        Map<String, Object> attachItem = new HashMap<>();
        if (StringUtils.isEmpty(imageName)) {
            imageName = imageUrl;
            if (imageName.lastIndexOf(47) > 0) {
                imageName = imageName.substring(imageName.lastIndexOf(47) + 1);
            }
        }
        attachItem.put("name", imageName);
        String tempUrl = imageUrl;
        // Each descriptor gets a fresh random uid and is tied to the "picture" attachment key of
        // pmm_importpicture.
        attachItem.put("uid", UUID.randomUUID().toString());
        attachItem.put("url", tempUrl);
        attachItem.put("status", "success");
        attachItem.put("entityNum", "pmm_importpicture");
        attachItem.put("attKey", "picture");
        attachItem.put("client", "web");
        return attachItem;
    }

    /**
     * 保存校验是否又图片
     *
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Rows with an empty thumbnail are collected for every operation, but only "save" acts on
        // them.
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        List<Integer> seqList = new ArrayList<>(16);
        for (DynamicObject row : entryentity) {
            if (StringUtils.isEmpty(row.getString("thumbnail"))) {
                seqList.add(row.getInt("seq"));
            }
        }
        // 如果点击了保存
        if ("save".equals(operateKey)) {
            if (seqList.size() > 0) {
                // Save is cancelled and the message lists one line per row with no main image. The
                // trimmed text, without its trailing newline, is passed as the format argument,
                // and the full text is shown as the detail.
                args.setCancel(true);
                StringBuilder strBuilder = new StringBuilder();
                for (Integer seq : seqList) {
                    strBuilder.append(ResManager.loadKDString("第{0}行主图为空。", "PmmImportPicturePlugin_13", "scm-pmm-formplugin",
                            new Object[]{seq})).append('\n');
                }
                String seqText = strBuilder.substring(0, strBuilder.length() - 1);
                getView().showMessage(ResManager.loadKDString("保存图片失败", "PmmImportPicturePlugin_2", "scm-pmm-formplugin",
                        new Object[]{seqText}), strBuilder.toString(), MessageTypes.Default);
            } else {
                try {
                    // All rows have a main image, so the save job is dispatched. KDException is
                    // logged with its stack trace and rethrown as KDBizException with the same
                    // message.
                    this.dotask();
                } catch (KDException e) {
                    log.error("图片上传失败", ExceptionUtil.getStackTrace(e));
                    throw new KDBizException(e.getMessage());
                }
            }
        }
    }

    private void doImportTask(String zipFileUrl, boolean coverFlag) {
        // Queues PmmPictureTask as a real-time job with the row count, the overwrite flag and the
        // zip URL. The job cannot run in the background, and its result returns through
        // "importtaskcloseback".
        int size = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").size();
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("pmm");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("图片更新中", "PmmImportPicturePlugin_12", "scm-pmm-formplugin", new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.scm.pmm.formplugin.task.PmmPictureTask");
        Map<String, Object> params = new HashMap<>();
        params.put("size", size);
        params.put("coverflag", coverFlag);
        params.put("zipfileurl", zipFileUrl);
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, "importtaskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("图片上传中", "PmmImportPicturePlugin_11", "scm-pmm-formplugin", new Object[0]));
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(false);
        JobForm.dispatch(jobFormInfo, getView());
    }

    @SuppressWarnings("unchecked")
    private void dotask() {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("pmm");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("图片保存中", "PmmImportPicturePlugin_10", "scm-pmm-formplugin", new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.scm.pmm.formplugin.task.PmmImportPictureTask");
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Long> goodsIds = (List<Long>) customParams.get("goodsIds");
        params.put("goodsIds", goodsIds);
        if (null == this.getPageCache().get("coverFlag")) {
            params.put("coverFlag", true);
        } else {
            params.put("coverFlag", this.getPageCache().get("coverFlag"));
        }
        // 将分录图片数据传给任务
        DynamicObjectCollection uploadGoodsList = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // thumbnailMap is keyed by good number. pictureMap is keyed by the number with the slot
        // appended, so good "G001" slot 2 uses "G0012". Rows without a good are skipped.
        Map thumbnailMap = new HashMap<>();
        Map pictureMap = new HashMap<>();
        for (DynamicObject entryDyn : uploadGoodsList) {
            DynamicObject goods = entryDyn.getDynamicObject("goods");
            if (goods != null) {
                String number = goods.getString("number");
                thumbnailMap.put(number, entryDyn.get("thumbnail"));
                for (int i = 1; i < 5; i++) {
                    pictureMap.put(number + i, entryDyn.get("picture" + i));
                }
            }
        }
        params.put("thumbnailMap", thumbnailMap);
        params.put("pictureMap", pictureMap);
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("图片保存中", "PmmImportPicturePlugin_10", "scm-pmm-formplugin", new Object[0]));
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        JobForm.dispatch(jobFormInfo, getView());
    }

}

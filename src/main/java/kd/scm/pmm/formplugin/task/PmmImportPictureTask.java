/*
 * Applies pictures from an imported zip to goods records. For each goods number in thumbnailMap,
 * it collects temp-cache URLs (those containing "configKey") for the thumbnail and the four
 * reference pictures. It uploads the matching temporary bd_attachment files to the image file
 * service and points those attachment rows at the stored paths. It then writes the goods picture
 * fields using coverFlag, saves them and deletes image files that were replaced. Finally, it
 * republishes pool entries in sold status and resyncs full-text search. Failures send success
 * "false" and raise a KDBizException.
 */
package kd.scm.pmm.formplugin.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.scm.common.fulltext.utils.PbdMalElasticSearchUtils;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 商品图片同步
 *
 */
public class PmmImportPictureTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(PmmImportPictureTask.class);

    /**
     * replaceSpeSymbol turns each of these characters into "_" inside uploaded file names.
     */
    private static final String[] SPECIAL_SYMBOLS = new String[]{"%", "=", "+", "&"};

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("kd.scm.pmm.formplugin.task.PmmImportPictureTask execute start ---------");
        try {
            updateGoodsPicture(requestContext, map);
        } catch (Exception e) {
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("success", "false");
            feedbackCustomdata(result);
            String msg = ResManager.loadKDString("图片保存失败：", "PmmImportPictureTask_0", "scm-pmm-formplugin");
            throw new KDBizException(msg + ExceptionUtil.getStackTrace(e));
        }
        log.info("kd.scm.pmm.formplugin.task.PmmImportPictureTask execute end ---------");
    }

    public void updateGoodsPicture(RequestContext rcontext, Map<String, Object> param) {
        feedbackProgress(0, ResManager.loadKDString("图片保存中", "PmmImportPictureTask_1", "scm-pmm-formplugin"), null);
        // Incoming URLs may carry this prefix; it is stripped so they match the urlMap keys and
        // the bd_attachment url values.
        String domianUrl =  UrlService.getDomainContextUrl() + "/";
        List<Long> goodsIds = (List<Long>) param.get("goodsIds");
        DynamicObject[] goodsDynArray = BusinessDataServiceHelper.load("pmm_prodmanage", "id,number,thumbnail,picture1,picture2,picture3,picture4", new QFilter[] {new QFilter("id", "in", goodsIds)});
        int len = goodsDynArray.length;
        // 是否覆盖原图
        boolean coverFlag = StringUtils.equals("true", param.get("coverFlag").toString());

        // key:商品编码
        Map<String, DynamicObject> oldGoodsMap = new HashMap<String, DynamicObject>(len);

        for (DynamicObject goodsDyn : goodsDynArray) {
            String number = goodsDyn.getString("number");
            // When two records share a number, the later one replaces the earlier one in this map.
            oldGoodsMap.put(number, goodsDyn);
        }

        // 主图
        Map<String, String> thumbnailMap = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(param.get("thumbnailMap")), Map.class);
        // 参考图
        Map<String, String> pictureMap = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(param.get("pictureMap")), Map.class);

        Set<Map.Entry<String, String>> entrys = thumbnailMap.entrySet();

        // 用于更新附件 -- 压缩包里的url用于更新商品 ，指定压缩包的url替换原url，当为空时表述不覆盖，需要获取原url
        Map<String, String> urlMap = new HashMap<String, String>(len * 5);

        String number = null;
        for (Map.Entry<String, String> entryDyn : entrys) {
            number = entryDyn.getKey().toString();
            DynamicObject goodsDyn = oldGoodsMap.get(number);
            putUrlMapInfo(entryDyn.getValue(), goodsDyn, "thumbnail", urlMap, coverFlag, domianUrl);
            // 4张参考图片
            for (int j = 1; j < 5; j++) {
                putUrlMapInfo(pictureMap.get(number + j), goodsDyn, "picture" + j, urlMap, coverFlag, domianUrl);
            }
        }

        // 固定查询
        String selectFields = "id,name,tempfile,url,pageid,size";
        // Only temporary rows (tempfile 0) with status B whose url is a urlMap key are loaded.
        QFilter[] filters =  new QFilter[]{
                new QFilter("tempfile", "=", "0"), new QFilter("url", "in", urlMap.keySet()), new QFilter("status", "=", "B")
        };

        // 查询未被删除或移除的缓存文件
        DynamicObject[] att = BusinessDataServiceHelper.load("bd_attachment", selectFields, filters);

        // 用于组装图片存储路径
        String tenantId = RequestContext.get().getTenantId();
        String accountId  = RequestContext.get().getAccountId();
        // One uuid per run gives all files uploaded in this run a shared path segment.
        String uuid = UUID.randomUUID().toString().replace("-", "");

        // 1.上传压缩包中图片到图片服务器
        List<String> uploadPatchs = new ArrayList<String>();
        FileService imageFileService = FileServiceFactory.getImageFileService();
        int size = att.length, progress = 0;
        for(int i = 0; i < size; i++) {
            String tempUrl = att[i].getString("url");
            String name = att[i].getString("name");
            Object attPk = att[i].getPkValue();
            if (tempUrl.contains("configKey") && urlMap.containsKey(tempUrl)) {
                // The stored path is built from the tenant, the account, the attachment pk and the
                // uuid with the cleaned name.
                String path = FileNameUtils.getAttachmentFileName(tenantId, accountId, attPk, uuid + "/" + replaceSpeSymbol(name));
                // 从临时文件缓存读取
                TempFileCache downLoad = CacheFactory.getCommonCacheFactory().getTempFileCache();
                FileItem fileItem = new FileItem(name, path, downLoad.getInputStream(tempUrl));
                // 上传到图片服务器
                String uploadPatch = imageFileService.upload(fileItem);
                uploadPatchs.add(uploadPatch);
                // The progress uses the attachment index, so with 4 attachments the values are 0,
                // 25, 50 and 75; 100 is sent only at the very end.
                progress = (i * 100) / size;
                // 执行到100代表完成，这里需要将进度改到99以内，完成时处理
                if (progress == 100) {
                    progress = 99;
                }
                feedbackProgress(progress, ResManager.loadKDString("图片保存中", "PmmImportPictureTask_1", "scm-pmm-formplugin"), null);
                if (this.isStop()) {
                    this.stop();
                }
            }
        }
        // 2.更新附件表中压缩包图片的路径
        for (int i = 0; i < att.length; i++) {
            String tempUrl = att[i].getString("url");
            if (tempUrl.contains("configKey") && urlMap.containsKey(tempUrl)) {
                // uploadPatchs holds only the uploaded attachments, in this same order, so it is
                // taken from the front rather than by the attachment index i.
                urlMap.put(tempUrl, uploadPatchs.get(0));
                att[i].set("url", uploadPatchs.remove(0));
                // Setting tempfile to 1 means a later run's tempfile-0 query no longer selects
                // this row.
                att[i].set("tempfile", 1);
                att[i].set("pageid", "");
            }
        }
        // Every loaded attachment is saved, including rows whose url was not changed.
        SaveServiceHelper.save(att);

        //需要删除的旧图片
        List<String> oldPathList = new ArrayList<String>(goodsDynArray.length * 5);

        // 3.更新商品数据
        for (DynamicObject goodsDyn : goodsDynArray) {
            // 主图
            String url = thumbnailMap.get(goodsDyn.getString("number"));
            // Each goods record is matched by its number, so the same keys used when urlMap was
            // built are looked up here.
            updateGoodsPicture(goodsDyn, url, "thumbnail", urlMap, coverFlag, domianUrl, oldPathList);
            // 4张参考图片
            for (int i = 1; i < 5; i++) {
                url = pictureMap.get(goodsDyn.getString("number") + i);
                updateGoodsPicture(goodsDyn, url, "picture" + i, urlMap, coverFlag, domianUrl, oldPathList);
            }
        }
        SaveServiceHelper.save(goodsDynArray);

        //删除旧图片
        deleteOldPitcutreFile(oldPathList);

        //对已发布状态的商品重新触发一次发布
        soldPublish(goodsIds);

        feedbackProgress(100, "", null);
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("success", "true");
        feedbackCustomdata(result);
    }

    /**
     * Sets one picture field from url. An empty url clears the field. Otherwise the url is
     * stripped of its domain and looked up in urlMap; the field keeps its value when there is no
     * mapped value, such as a temp URL whose file was not uploaded. With coverFlag, the mapped
     * value always replaces the field, and a different previous path is queued for deletion.
     * Without coverFlag, the mapped value fills the field only if it is empty.
     */
    private void updateGoodsPicture(DynamicObject goodsDyn, String url, String pictueKey, Map<String, String> urlMap, boolean coverFlag, String domianUrl, List<String> oldPathList) {

        if (StringUtils.isNotEmpty(url)) {
            if (url.startsWith(domianUrl)) {
                url = url.substring(domianUrl.length());
            }
            String newUrl = urlMap.get(url);
            if (StringUtils.isNotEmpty(newUrl)) {
                // 覆盖图片
                if (coverFlag) {
                    //存在旧的图片，则需要放到旧的图片列表里面，以便后续删除
                    String path = goodsDyn.getString(pictueKey);
                    goodsDyn.set(pictueKey, newUrl);
                    if (StringUtils.isNotEmpty(path) && !path.equals(newUrl)) {
                        oldPathList.add(path);
                    }
                } else {
                    if (StringUtils.isEmpty(goodsDyn.getString(pictueKey))) {
                        goodsDyn.set(pictueKey, newUrl);
                    }
                }
            }

        } else {
            // This clears the field even without coverFlag, so a goods record with no entry for
            // this picture loses it.
            goodsDyn.set(pictueKey, null);
        }
    }

    /**
     * 删除旧的图片文件
     * @param oldPathList 旧图片路径
     */
    private void deleteOldPitcutreFile(List<String> oldPathList) {
        // Paths are deleted in order. A failure is logged, and the remaining paths in the list are
        // not deleted.
        if (oldPathList != null && !oldPathList.isEmpty()) {
            try {
                FileService fileService =  FileServiceFactory.getImageFileService();
                for (String path : oldPathList) {
                    fileService.delete(path);
                }
            } catch (KDException e) {
                log.error("商品图片删除执行报错", e);
            } catch (Exception e) {
                log.error("商品图片删除执行报错", e);
            }
        }
    }

    /**
     * 收集需要上传的压缩包图片url（值为空），非压缩包图片url保持原值
     */
    private void putUrlMapInfo(String pictureUrl, DynamicObject goodsDyn, String pictueKey, Map<String, String> urlMap, boolean coverFlag, String domianUrl) {
        if (StringUtils.isNotEmpty(pictureUrl) && pictureUrl.contains("configKey")) {
            if (pictureUrl.startsWith(domianUrl)) {
                pictureUrl = pictureUrl.substring(domianUrl.length());
            }
            // Without coverFlag, a temp URL is registered only when the field is empty, so no
            // upload happens for a picture that is already filled.
            if (coverFlag) {
                urlMap.put(pictureUrl, null);
            } else {
                // 不覆盖
                if (StringUtils.isEmpty(goodsDyn.getString(pictueKey))) {
                    urlMap.put(pictureUrl, null);
                }
            }
        } else {
            // Empty or non-temp URLs map to themselves; a null pictureUrl becomes a null key with
            // a null value.
            urlMap.put(pictureUrl, pictureUrl);
        }
    }

    private static String replaceSpeSymbol(String text) {
        // For example, "a+b&c.png" becomes "a_b_c.png".
        for (int i = 0; i < SPECIAL_SYMBOLS.length; i++) {
            if(text.contains(SPECIAL_SYMBOLS[i])) {
                text = text.replace(SPECIAL_SYMBOLS[i], "_");
            }
        }
        return text;
    }

    /**
     * Collects the pool entries of these goods whose mallstatus is SOLD and runs soldpublish on
     * them with ishasright true and isStrict false. CommonUtil.check evaluates the operation
     * result. The full-text sync then runs for all goodsIds, whether or not any entry was
     * republished.
     */
    private void soldPublish(List<Long> goodsIds) {
        DynamicObjectCollection dynList = QueryServiceHelper.query("pmm_prodpool", "id,mallstatus", new QFilter("goods", "in", goodsIds).toArray());
        List<Long> prodpoolId = new ArrayList<Long>(dynList.size());
        dynList.forEach(t -> {
            String mallStatus = t.getString("mallstatus");
            // 已发布状态(操作状态)，后台自动触发接口发布
            if (MallStatusEnum.SOLD.getVal().equals(mallStatus)) {
                prodpoolId.add(t.getLong("id"));
            }
        });
        if (!prodpoolId.isEmpty()) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            OperationResult operateResult = OperationServiceHelper.executeOperate("soldpublish", "pmm_prodpool", prodpoolId.toArray(), option);
            CommonUtil.check(operateResult);
        }

        //更新全文检索
        PbdMalElasticSearchUtils.MalGoodsBatchSync("pmm_prodmanage", goodsIds);
    }

}

/*
 * Reads an uploaded zip of goods pictures from the temp file cache. It checks that each entry name
 * has the form {number}_{digit}.ext and stores each accepted image back into the temp cache. The
 * new URLs are grouped by goods number and by picture index 1 to 5. Progress is reported for each
 * zip entry against goods count × 5 steps. The result code, picListMap and coverflag are fed back
 * as custom data, and parsing failures become a KDBizException.
 */
package kd.scm.pmm.formplugin.task;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.algo.util.io.IOUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 商品图片导入
 *
 */
public class PmmPictureTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(PmmPictureTask.class);

    /**
     * Only the single character after the first underscore is checked, so a name like "A001_12"
     * counts as index 1.
     */
    private static String DIGIT_RANGE = "12345";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("kd.scm.pmm.formplugin.task.PmmPictureTask execute start ---------");
        try {
            // Every failure, including the parse error below, is logged here and passed on to the
            // caller.
            getImageInfoUrl(requestContext, map);
        } catch (Exception e) {
            log.error("kd.scm.pmm.formplugin.task.PmmPictureTask execute error", e);
            throw e;
        }
        log.info("kd.scm.pmm.formplugin.task.PmmPictureTask execute end ---------");
    }

    /**
     * 获取商品图片信息
     */
    private void getImageInfoUrl(RequestContext rcontext, Map<String, Object> params) {
        String fileUrl = params.get("zipfileurl").toString();
        // 总步骤数：商品数*5
        int size = Integer.parseInt(params.get("size").toString()) * 5;
        Map<String, Map<Integer, Map<String, String>>> picListMap = new HashMap<String, Map<Integer, Map<String, String>>>(5);
        // 0:正常，1:命名或格式错误，2:图片数量超出
        int result = 0;
        ZipInputStream zipInputStream = null;
        InputStream inputStream = null;
        // 临时文件缓存
        TempFileCache fileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try {
            int timeout = 7200; // 超时时间2小时
            inputStream = fileCache.getInputStream(fileUrl);
            // 1.解压数据
            zipInputStream = new ZipInputStream(inputStream, Charset.forName("GBK"));
            ZipEntry zipEntry = null;
            // The buffer size comes from the system property in megabytes, so the default is 10 ×
            // 1024 × 1024 = 10485760 bytes, and each entry must fit in it.
            int spliteSize = Integer.parseInt(System.getProperty("redis.tempfile.splite.size", "10")) * 1024 * 1024; //默认10M
            int progress = 0;
            for (int i = 0; (zipEntry = zipInputStream.getNextEntry()) != null; i++) {
                String filename = zipEntry.getName();
                // Entries without an underscore, or with one at the start, are skipped without
                // setting an error code.
                if (!zipEntry.isDirectory() && StringUtils.isNotEmpty(filename) && filename.indexOf('_') > 0) {
                    //去后缀
                    String name = filename.substring(0, filename.lastIndexOf('.'));
                    int index = name.indexOf('_');
                    // 如：yyHsaf001_2,至少要{编码}_{序号}
                    if (name.length() >= index + 2) {
                        String number = name.substring(0, index);
                        String digit = name.substring(index + 1, index + 2);
                        if (DIGIT_RANGE.contains(digit)) {
                            Map<Integer, Map<String, String>> picList = picListMap.get(number);
                            if (picList == null) {
                                //每个商品默认5张图片
                                picList = new HashMap<Integer, Map<String, String>>(5);
                                picListMap.put(number, picList);
                            }
                            // 图片名称不能重复
                            if (picList.get(Integer.parseInt(digit)) != null) {
                                result = 1;

                            //每个商品默认最多支持5张图片，多了就不压缩上传
                            } else if (picList.size() >= 5) {
                                result = 2;

                            } else {
                                byte[] data = readDataFromStream(zipInputStream, spliteSize);
                                // Each image is stored in the temp cache under its name without
                                // the extension and kept for timeout seconds.
                                String tempUrl = fileCache.saveAsUrl(name, data, timeout);
                                Map<String, String> imageMap = new HashMap<String, String>(2);
                                imageMap.put("name", filename);
                                imageMap.put("url", tempUrl);
                                picList.put(Integer.parseInt(digit), imageMap);
                            }
                        } else {
                            result = 1;
                        }
                    } else {
                        result = 1;
                    }
                }
                //反馈任务执行进度
                progress = (i * 100) / size;
                if (progress >= 100) {
                    progress = 99;
                }
                feedbackProgress(progress, ResManager.loadKDString("图片上传中", "PmmPictureTask_0", "scm-pmm-formplugin"), null);
                if (this.isStop()) {
                    this.stop();
                }
            }
            zipInputStream.closeEntry();
        } catch (KDBizException e) {
            log.error("file batch upload error", e);
            // Both catch branches log the cause and throw the same localized message.
            throw new KDBizException(ResManager.loadKDString("压缩包解析异常，请查看日志分析。", "PmmPictureTask_1", "scm-pmm-formplugin"));
        } catch (Exception e) {
            log.error("file batch upload error", e);
            throw new KDBizException(ResManager.loadKDString("压缩包解析异常，请查看日志分析。", "PmmPictureTask_1", "scm-pmm-formplugin"));

        } finally {
            IOUtils.closeQuietly(zipInputStream);
            IOUtils.closeQuietly(inputStream);
        }
        Map<String, Object> resultParams = new HashMap<String, Object>();
        resultParams.put("coverflag", params.get("coverflag"));
        resultParams.put("success", "true");
        resultParams.put("result", result);
        resultParams.put("picListMap", picListMap);
        feedbackCustomdata(resultParams);
    }

    /**
     * 读取文件流
     */
    private byte[] readDataFromStream(InputStream in, int spliteSize) {
        try {
            int doneRead = 0;
            // Only the bytes read are returned, not the whole spliteSize buffer. It is filled using
            // available(), which may report 0 and stop early.
            byte[] dataAll = new byte[spliteSize];
            do {
                int toRead = in.available();
                int curRead = in.read(dataAll, doneRead, toRead);
                doneRead += Math.max(curRead, 0);
            } while (in.available() > 0);
            return java.util.Arrays.copyOf(dataAll, doneRead);

        } catch (IOException e) {
            // The IOException is wrapped as unchecked, and in getImageInfoUrl it becomes the
            // generic parse error.
            throw new IllegalStateException("fail read data from file steam : ", e);
        }
    }

}

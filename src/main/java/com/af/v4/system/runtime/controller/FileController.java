/*
 * Serves resource files over REST: three lookups by real name, file name or id wrap FileService's
 * JSON result in R. An upload validates the extension and content type before delegating, and a
 * delete delegates directly. Both upload and delete choose ok or fail from FileUploadResult's
 * success flag and use its data as the failure message. The upload mode comes from the request
 * when it is given, else from ResourceConfig.
 */
package com.af.v4.system.runtime.controller;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.file.service.FileService;
import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.af.v4.system.common.log.annotation.Log;
import com.af.v4.system.common.log.enums.BusinessType;
import com.af.v4.system.common.resource.config.ResourceConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 资源文件管理接口
 */
@RestController
@RequestMapping("/resource")
public class FileController {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileController.class);
    private final FileService fileService;
    /**
     * Supplies the default upload mode when the request does not send one.
     */
    private final ResourceConfig resourceConfig;
    /**
     * Supplies the uploadConfig entry whose allowedExtensions list governs uploads.
     */
    private final LiuLiConfigService liuLiConfigService;

    /**
     * 文件管理构造函数
     * @param fileService     文件服务
     * @param resourceConfig  资源配置
     * @param liuLiConfigService 配置服务
     */
    public FileController(FileService fileService, ResourceConfig resourceConfig, LiuLiConfigService liuLiConfigService) {
        this.fileService = fileService;
        this.resourceConfig = resourceConfig;
        this.liuLiConfigService = liuLiConfigService;
    }

    /**
    * 根据实际文件名返回文件信息
    *
    * @param realName 实际文件名
    * @return 文件信息
    */
    @Log(title = "根据实际文件名返回文件信息", businessType = BusinessType.OTHER)
    @GetMapping(
            value = "/byRealName/{realName}",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public R<Object> getFileByRealName(@PathVariable("realName") String realName) {
        // The service's JSON result is converted to a map so R can serialize it.
        JSONObject result = fileService.getFileByRealName(realName);
        return R.ok(result.toMap());
    }

    /**
     * 根据文件名返回文件信息
     * @param fileName 文件名
     * @return 文件信息
     */
    @Log(title = "根据文件名返回文件信息", businessType = BusinessType.OTHER)
    @GetMapping(
            value = "/byFileName/{fileName}",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public R<Object> getFileByFileName(@PathVariable("fileName") String fileName) {
        JSONObject result = fileService.getFileByFileName(fileName);
        return R.ok(result.toMap());
    }

    /**
     * 根据文件id返回文件信息
     * @param id  文件id
     * @return 文件信息
     */
    @Log(title = "根据文件id返回文件信息", businessType = BusinessType.OTHER)
    @GetMapping(
            value = "/byId/{id}",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public R<Object> getFileById(@PathVariable("id") Integer id) {
        JSONObject result = fileService.getFileById(id);
        return R.ok(result.toMap());
    }


    /**
     * 资源文件上传
     * @param file  文件
     * @param resUploadMode  上传方式
     * @param f_operator  操作人
     * @param formType  表单类型
     * @param useType   使用类型
     * @return 文件信息
     */
    @Log(title = "资源上传", businessType = BusinessType.OTHER)
    @PostMapping(
            value = "/upload",
            produces = MediaType.APPLICATION_JSON_VALUE

    )
    public R<Object> upload(
            @RequestParam("avatar") MultipartFile file,
            @RequestParam(value = "resUploadMode", required = false) String resUploadMode,
            @RequestParam("f_operator") String f_operator,
            @RequestParam("formType") String formType,
            @RequestParam("useType") String useType) {
        LOGGER.info("文件上传，文件名：{}", file.getOriginalFilename());

        String originalFilename = file.getOriginalFilename();

        // 校验文件是否合法
        if(originalFilename == null || !originalFilename.contains(".")){
            // Names without a dot, such as README, are rejected before any configuration is read.
            return R.fail("非法文件");
        }

        // 获取文件后缀
        String ext = originalFilename.substring(originalFilename.lastIndexOf(".") + 1).toLowerCase();

        // 获取上传配置
        JSONObject uploadConfig = liuLiConfigService.get("uploadConfig");
        // When allowedExtensions is missing, the list is empty and every upload is rejected.
        JSONArray allowedExtensions = uploadConfig.optJSONArray("allowedExtensions", new JSONArray());
        boolean allowed = false;
        for (int i = 0; i < allowedExtensions.length(); i++) {
            String allowedExt = allowedExtensions.getString(i);
            // Matching ignores case, so "pdf" matches a configured "PDF".
            if (ext.equalsIgnoreCase(allowedExt)) {
                allowed = true;
                break;
            }
        }
        if (!allowed) {
            return R.fail("不允许上传该文件类型: " + ext);
        }

        // 校验文件类型是否合法
        String contentType = file.getContentType();
        // Only a missing content type is rejected; its value is not compared with the extension.
        if (contentType == null) {
            return R.fail("无法识别文件类型");
        }

        // 优先使用前端传的resUploadMode
        String finalResUploadMode = (resUploadMode != null && !resUploadMode.isEmpty())
                ? resUploadMode
                : resourceConfig.getResUploadMode();

        LOGGER.info("使用上传模式：{}", finalResUploadMode);

        // 上传文件
        FileService.FileUploadResult result = fileService.uploadFile(file, finalResUploadMode, f_operator, formType, useType);

        // Success returns the whole result; failure uses the string form of its data as the
        // message.
        if (result.getSuccess()) {
            return R.ok(result);
        } else {
            return R.fail(result,result.getData().toString());
        }

    }

    /**
     * 资源删除
     * @param id  文件id
     * @param resDeleteMode  删除方式
     * @return 删除结果
     */
    @Log(title = "资源删除", businessType = BusinessType.OTHER)
    @DeleteMapping(
            value = "/delete",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public R<Object> delete(Integer id,String resDeleteMode) {

        LOGGER.info("文件删除，文件id：{}", id);
        // id and resDeleteMode are bound from request parameters of the same names and may be null
        // when absent.
        FileService.FileUploadResult result = fileService.deleteFile(id,resDeleteMode);
        if (result.getSuccess()) {
            return R.ok(result);
        } else {
            return R.fail(result,result.getData().toString());
        }

    }

}

/*
 * Imports an uploaded Excel file into data according to a named import configuration, whose
 * apiSlot hooks decide the path taken. When a main logic hook exists, the af-task service is
 * registered and the execute mode is async (the default), the file is stored and a batch task is
 * submitted remotely. Otherwise the sheet is parsed in place, its cells are mapped to columns and
 * date fields are checked. The rows then pass through optional before, main and after hooks, or
 * are saved table by table through the entity service when no main hook is set. Exceptions raised
 * inside the method are returned as a failed R.
 */
package com.af.v4.system.runtime.controller;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.proxy.excel.IExcelServiceProxy;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.core.service.NacosService;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.file.service.FileService;
import com.af.v4.system.common.jpa.service.EntityService;
import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.af.v4.system.common.log.annotation.Log;
import com.af.v4.system.common.log.enums.BusinessType;
import com.af.v4.system.common.logic.service.LogicService;
import com.af.v4.system.common.plugins.core.CommonTools;
import com.af.v4.system.common.plugins.date.DateTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 动态表单维护通用接口
 */
@RestController
@RequestMapping("/crud")
public class CrudController {

    private static final Logger LOGGER = LoggerFactory.getLogger(CrudController.class);

    /** 通用表单增删改查 */
    private final EntityService entityService;
    /** 逻辑服务 */
    private final LogicService logicService;

    /**
     * Supplies both the named import configuration and the uploadConfig entry that lists allowed
     * file extensions.
     */
    private final LiuLiConfigService liuLiConfigService;

    /**
     * Parses the Excel stream into one map per row, keyed by zero-based column index.
     */
    private final IExcelServiceProxy excelService;

    /**
     * Used only to check whether af-task is registered before choosing the asynchronous path.
     */
    private final NacosService nacosService;

    /**
     * Supplies the application name recorded on each submitted import task.
     */
    private final ApplicationService applicationService;

    /**
     * Stores the uploaded file on the asynchronous path, so the task can later read it by its real
     * path.
     */
    private final FileService fileService;

    public CrudController(EntityService entityService, LogicService logicService, LiuLiConfigService liuLiConfigService, IExcelServiceProxy excelService, NacosService nacosService, ApplicationService applicationService,FileService fileService) {
        this.entityService = entityService;
        this.logicService = logicService;
        this.liuLiConfigService = liuLiConfigService;
        this.excelService = excelService;
        this.nacosService = nacosService;
        this.applicationService = applicationService;
        this.fileService = fileService;
    }


    /**
     * 通过excel导入数据
     * @param file      上传的文件
     * @param queryParamsName   配置名称
     * @param userDataString   操作人信息
     * @param otherParamsString 其他参数
     * @return Result 返回值
     */
    @Log(title = "通过excel导入数据", businessType = BusinessType.IMPORT)
    @PostMapping(
            value = "/importDataByExcel",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public R<Object> importDataByExcel(
            @RequestParam("file") MultipartFile file,
            @RequestParam("queryParamsName") String queryParamsName,
            @RequestParam(value = "userData", required = false) String userDataString,
            @RequestParam(value = "otherParams", required = false) String otherParamsString
    ) {
        // LogicException is reported with its own message; any other exception is reported with a
        // generic failure message.
        try {
            // 首先获取excel导入配置
            JSONObject config = liuLiConfigService.get(queryParamsName, true);
            JSONObject resultObj = new JSONObject();

            //获取执行钩子信息
            JSONObject apiSlot = config.optJSONObject("apiSlot");

            // 获取操作人信息
            JSONObject userData = new JSONObject();
            // Malformed operator JSON is only logged and left as an empty object, so the import
            // continues without operator fields.
            if (userDataString != null && !userDataString.isEmpty()) {
                try {
                    userData = new JSONObject(userDataString);
                } catch (JSONException ignored) {
                    LOGGER.warn("操作人信息解析错误。");
                }
            }
            JSONObject otherParams = new JSONObject();
            // Handled the same way as the operator info: a parse error leaves an empty object.
            if (otherParamsString != null && !otherParamsString.isEmpty()) {
                try {
                    otherParams = new JSONObject(otherParamsString);
                } catch (JSONException ignored) {
                    LOGGER.warn("otherParams 解析错误。");
                }
            }

            //判断是否需要执行异步导入
            if (apiSlot != null && apiSlot.has("excelImportTemplateLogic") && nacosService.isServiceRegistered("af-task")&&"async".equals(config.optString("excelImportTemplateLogicExecuteMode","async"))) {
                //校验文件后缀是否允许上传
                String fileName = String.valueOf(file.getOriginalFilename());
                // Takes the text after the last dot in lower case, so "data.XLSX" gives "xlsx"; a
                // name without a dot yields the whole name, and a null name becomes the string
                // "null".
                String ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
                // The lookup uses exact list containment, so configured extensions only match when
                // they are written in lower case.
                if (!liuLiConfigService.get("uploadConfig").optJSONArray("allowedExtensions", new JSONArray()).toList().contains(ext)) {
                    return R.fail("不允许上传该文件类型: " + ext);
                }
                //首先将文件进行上传
                FileService.FileUploadResult fileUploadResult = fileService.uploadFile(file, "server", userData.optString("currUserName",""), "file", null);
                //获取文件信息
                Object uploadData = fileUploadResult.getData();
                // Expects the upload data to be a map holding f_realpath; a missing key becomes
                // the string "null".
                String excelPath = String.valueOf(((Map) uploadData ).get("f_realpath"));

                //调用af-task进行异步导入
                JSONObject params = new JSONObject();
                //队列类型
                params.put("f_task_type", "batchLogic");
                //操作人id
                params.put("f_user_id", userData.opt("currUserId"));
                //流程标记
                params.put("f_tag1", "asyncImport");
                //流程参数
                params.put("f_param", new JSONObject()
                        .put("config", config)
                        .put("userData", userData)
                        .put("otherParams", otherParams)
                        .toString());
                //操作人信息
                params.put("f_tag3", userData);
                //excel文件路径
                params.put("f_tag2", new JSONObject()
                        .put("excelPath", excelPath)
                );
                //执行导入后的钩子
                params.put("f_tag5", "importAfter");

                //构建任务信息
                params.put("f_business_type", "import");
                // The serialized config, user data and other params travel in f_param, the file
                // path in f_tag2, and f_tag5 names the after-import step for the task.
                params.put("f_service_name", applicationService.getApplicationName());
                params.put("f_task_name", "导入-" + DateTools.getNow2());
                // The af-task response becomes the data returned to the caller; nothing is parsed
                // locally on this path.
                JSONObject res = logicService.remoteRun("af-task", "taskSend", params);
                return R.ok(res.toMap(), "提交任务成功");
            }

            // 获取导入配置的列名
            JSONArray excelImportTemplate = config.optJSONArray("excelImportTemplate");
            // 如果没有配置导入列，则返回错误
            if(excelImportTemplate == null || excelImportTemplate.isEmpty()){
                // Checked only on the synchronous path, because the asynchronous branch has
                // already returned.
                return R.fail("导入失败，没有配置导入列");
            }

            // titles and columns stay parallel: index i in both refers to the same Excel column
            // and to key i in each parsed row.
            JSONArray titles = new JSONArray();
            JSONArray columns = new JSONArray();

            // 如果是一对多的导入 column可能是： orderTable.f_name 的形式，区分不同表单

            excelImportTemplate.forEach((item) -> {
                JSONObject itemObj = (JSONObject) item;
                // Template entries are concatenated in order, so if the first entry has 3 columns
                // they take indexes 0 to 2 and the next entry starts at 3.
                titles.putAll(itemObj.get("title"));
                columns.putAll(itemObj.get("column"));
            });

            // 解析文件
            List<Map<Integer, String>> dataList = excelService.importExcel(file.getInputStream(), titles);
            // 返回解析结果
            resultObj.put("successLen", dataList.size());

            //定义字段类型
            JSONObject slotTypeJSON = new JSONObject();
            // Builds a field to slotType map from columnJson; fields with no slotType default to
            // ellipsis, which skips validation.
            Optional.ofNullable(config.optJSONArray("columnJson")).ifPresent(arr -> arr.forEach(obj -> {
                JSONObject item = (JSONObject) obj;
                slotTypeJSON.put(CommonTools.substringAroundFirst(item.getString("dataIndex"), "_", true, true),
                        item.optString("slotType", "ellipsis"));
            }));

            //数据校验的错误信息
            StringBuilder fieldTypeValidationErrorMessage = new StringBuilder();

            //分离对象

            JSONArray datas = new JSONArray();
            // d is the zero-based data row, so error messages report d + 1.
            for (int d = 0; d < dataList.size(); d++) {
                Map<Integer, String> data = dataList.get(d);
                JSONObject entity = new JSONObject();
                JSONObject realJSONColumns = new JSONObject();
                for (int i = 0; i < columns.length(); i++) {
                    String key = columns.getString(i);
                    // A dotted column such as orderTable.f_name is grouped under orderTable; only
                    // the first two segments are used.
                    if (key.contains(".")){
                        String[] keys = key.split("\\.");
                        String realColumnName = keys[0];
                        String childColumnName = keys[1];
                        if (!realJSONColumns.has(realColumnName)){
                            realJSONColumns.put(realColumnName, new JSONObject());
                        }
                        realJSONColumns.getJSONObject(realColumnName).put(childColumnName, data.get(i));
                    }else {
                        String value = data.get(i);
                        entity.put(columns.getString(i), value);

                        // 对日期或日期时间字段进行类型校验
                        String slotType = slotTypeJSON.optString(key, "ellipsis");
                        // Both date and dateTime are checked with isValidDateTime; any other slot
                        // type is stored without checking.
                        switch (slotType){
                            case "date" -> {
                                if (!DateTools.isValidDateTime(value)){
                                    // For example, an invalid value in the third row under the
                                    // title Start appends "第3行[Start]列;".
                                    String errMessage = "第%d行[%s]列;".formatted(d + 1, titles.opt(i));
                                    fieldTypeValidationErrorMessage.append(errMessage);
                                }
                            }
                            case "dateTime" -> {
                                if (!DateTools.isValidDateTime(value)){
                                    String errMessage = "第%d行[%s]列;".formatted(d + 1, titles.opt(i));
                                    fieldTypeValidationErrorMessage.append(errMessage);
                                }
                            }
                        }
                    }
                }
                // Each group is stored as a JSON string field, so orderTable becomes
                // "{\"f_name\":\"x\"}" on the row.
                for (String key : realJSONColumns.keySet()) {
                    entity.put(key, realJSONColumns.getJSONObject(key).toString());
                }
                datas.put(entity);
            }

            // 如果数据校验失败，则返回错误信息
            if (!fieldTypeValidationErrorMessage.isEmpty()){
                LOGGER.error("导入数据失败: {}",fieldTypeValidationErrorMessage);
                return R.fail(fieldTypeValidationErrorMessage + "数据有误!");
            }

            // 构建钩子参数
            JSONObject slotData = new JSONObject();
            // Hook input is filled only when apiSlot has entries, which is also the only case in
            // which a hook can run.
            if (apiSlot != null && !apiSlot.isEmpty()){
                slotData
                        .put("config", config)
                        .put("datas", datas)
                        .put("userData", userData)
                        .put("otherParams", otherParams);
            }

            // 挂载导入前的逻辑
            if (apiSlot != null && apiSlot.has("excelImportTemplateBefore")){
                // The before hook's result replaces resultObj and must contain status; a missing
                // key raises JSONException, which ends in the generic failure message.
                resultObj = new JSONObject(logicService.run(apiSlot.getString("excelImportTemplateBefore"), slotData).toString());
                // 如果status=1，则表示数据校验失败
                if (resultObj.get("status").toString().equals("1")){
                    return R.fail(resultObj.optString("msg", "导入失败，数据校验失败"));
                }
            }

            //挂载导入逻辑
            if (apiSlot != null && apiSlot.has("excelImportTemplateLogic")){
                // The main hook's result becomes the response data; without it, resultObj stays
                // the before hook's result or the object holding only successLen.
                resultObj = new JSONObject(logicService.run(apiSlot.getString("excelImportTemplateLogic"), slotData).toString());
            }else {

                // Maps each operator field on a saved record to the userData key that fills it.
                Map<String, String> fieldMapping = new HashMap<>();
                fieldMapping.put("f_orgid", "orgId");
                fieldMapping.put("f_orgname", "orgName");
                fieldMapping.put("f_depid", "depId");
                fieldMapping.put("f_depname", "depName");
                fieldMapping.put("f_operatorid", "currUserId");
                fieldMapping.put("f_operator", "currUserName");

                // 缺少的操作人相关字段从userData中补充
                JSONObject finalUserData = userData;
                // Every parsed row is saved into every template table, each time carrying all of
                // that row's columns.
                excelImportTemplate.forEach(importTable -> {
                    JSONObject importTableObj = (JSONObject) importTable;
                    String tableName = importTableObj.getString("tableName");
                    LOGGER.info("导入表名：{}", tableName);
                    datas.forEach((rowData) -> {
                        try {
                            JSONObject saveData = (JSONObject) rowData;

                            // 批量填充缺失字段
                            for (Map.Entry<String, String> entry : fieldMapping.entrySet()) {
                                if (!saveData.has(entry.getKey())) {
                                    // Only missing fields are filled, so values from the Excel
                                    // sheet take precedence over userData.
                                    saveData.put(entry.getKey(), finalUserData.opt(entry.getValue()));
                                }
                            }

                            // 保存数据
                            DynamicDataSource.withDataSource(config.optString("dataSourceName", "master"), () -> {
                                // Each save runs on the configured dataSourceName, which falls
                                // back to master.
                                entityService.partialSave(tableName, saveData);
                            });
                        } catch (Exception ex) {
                            // The save runs inside a lambda, so checked exceptions are wrapped
                            // here and then reach the outer generic catch.
                            throw new RuntimeException(ex);
                        }
                    });
                });
            }

            // 挂载导入后的逻辑
            if (apiSlot != null && apiSlot.has("excelImportTemplateAfter")){
                // The after hook's return value is ignored, and it runs only when the earlier
                // steps did not fail.
                logicService.run(apiSlot.getString("excelImportTemplateAfter"), slotData);
            }

            // 保存成功
            return R.ok(resultObj.toMap(), "导入数据成功");
        } catch (LogicException le) {
            // 插入失败
            LOGGER.error("导入数据失败：{}", le.getStack());
            // The logic error's own message is passed back to the caller.
            return R.fail(le.getMessage());
        } catch (Exception e) {
            LOGGER.error("导入数据失败", e);
            return R.fail("导入数据失败");
        }
    }




}

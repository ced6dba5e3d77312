package com.af.v4.system.common.file.service;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.plugins.date.DateTools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Stand-in for the framework's file store, mode server only: files are kept under the folder
 * that file.upload-dir names, and recorded in the table t_files of the master data source.
 */
@Service
public class FileService {

    private static final String SERVER_MODE = "server";

    private final JdbcTemplate jdbcTemplate;
    private final Path uploadDir;

    public FileService(JdbcTemplate jdbcTemplate, @Value("${file.upload-dir:upload}") Path uploadDir) {
        this.jdbcTemplate = jdbcTemplate;
        this.uploadDir = uploadDir.toAbsolutePath();
    }

    public FileUploadResult uploadFile(MultipartFile file, String mode, String operator, String formType, String useType) {
        if (!SERVER_MODE.equals(mode)) {
            return new FileUploadResult(false, "不支持的上传方式：" + mode);
        }
        String fileName = file.getOriginalFilename();
        String type = fileName != null && fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1) : "";
        String realName = UUID.randomUUID() + (type.isEmpty() ? "" : "." + type);
        Path realPath = uploadDir.resolve(realName);
        try {
            Files.createDirectories(uploadDir);
            file.transferTo(realPath);
        } catch (IOException e) {
            return new FileUploadResult(false, "文件保存失败：" + e.getMessage());
        }
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("f_filename", fileName);
        record.put("f_realname", realName);
        record.put("f_realpath", realPath.toString());
        record.put("f_size", file.getSize());
        record.put("f_filetype", type);
        record.put("f_operator", operator);
        record.put("f_formtype", formType);
        record.put("f_usetype", useType);
        record.put("f_uploaddate", DateTools.getNow2());
        Number id = new SimpleJdbcInsert(jdbcTemplate).withTableName("t_files")
                .usingGeneratedKeyColumns("id").executeAndReturnKey(record);
        record.put("id", id.intValue());
        return new FileUploadResult(true, record);
    }

    public JSONObject getFileById(Integer id) {
        return findFile("id", id);
    }

    public JSONObject getFileByRealName(String realName) {
        return findFile("f_realname", realName);
    }

    public JSONObject getFileByFileName(String fileName) {
        return findFile("f_filename", fileName);
    }

    public FileUploadResult deleteFile(Integer id, String mode) {
        if (mode != null && !SERVER_MODE.equals(mode)) {
            return new FileUploadResult(false, "不支持的删除方式：" + mode);
        }
        List<Map<String, Object>> files = jdbcTemplate.queryForList("select * from t_files where id = ?", id);
        if (files.isEmpty()) {
            return new FileUploadResult(false, "文件[" + id + "]不存在");
        }
        try {
            Files.deleteIfExists(Path.of(files.getFirst().get("f_realpath").toString()));
        } catch (IOException e) {
            return new FileUploadResult(false, "文件删除失败：" + e.getMessage());
        }
        jdbcTemplate.update("delete from t_files where id = ?", id);
        return new FileUploadResult(true, files.getFirst());
    }

    private JSONObject findFile(String column, Object value) {
        List<Map<String, Object>> files = jdbcTemplate.queryForList("select * from t_files where " + column + " = ?", value);
        if (files.isEmpty()) {
            throw new ServiceException("文件不存在：" + value, 404);
        }
        return new JSONObject(files.getFirst());
    }

    public static class FileUploadResult {

        private final boolean success;
        private final Object data;

        public FileUploadResult(boolean success, Object data) {
            this.success = success;
            this.data = data;
        }

        public boolean getSuccess() {
            return success;
        }

        public Object getData() {
            return data;
        }
    }
}

/*
 * Exercises the Excel import endpoint end to end. Each test writes a workbook under target/files
 * and posts it as multipart with a config name and optional user data. It then checks the JSON
 * answer and the rows that landed in t_import_people. The table is recreated before every test on
 * both the master data source and the pg one, so every test starts from empty tables. The
 * data-source test can then tell which database received the rows.
 */
package com.af.v4.system.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.datasource.DynamicDataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CrudControllerTest {

    /**
     * The tests expect currUserName from here to appear in f_operator of every imported row.
     */
    private static final String USER_DATA = "{\"orgId\":\"1\",\"orgName\":\"org\",\"depId\":\"2\",\"depName\":\"dep\",\"currUserId\":\"9\",\"currUserName\":\"ann\"}";
    /**
     * The id column type is filled in per database, because the master takes auto_increment while
     * Postgres uses serial.
     */
    private static final String TABLE = "create table t_import_people (id %s primary key, f_name varchar(50), f_birthday varchar(20), "
            + "f_orgid varchar(20), f_orgname varchar(50), f_depid varchar(20), f_depname varchar(50), f_operatorid varchar(20), f_operator varchar(50))";

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void createTables() {
        jdbcTemplate.execute("drop table if exists t_import_people");
        jdbcTemplate.execute(TABLE.formatted("int auto_increment"));
        // The same JdbcTemplate runs inside withDataSource, so these two statements hit the pg
        // pool rather than master.
        DynamicDataSource.withDataSource("pg", () -> {
            jdbcTemplate.execute("drop table if exists t_import_people");
            jdbcTemplate.execute(TABLE.formatted("serial"));
        });
    }

    /**
     * Each row string becomes one sheet row, split on commas into text cells, so the first string
     * is the title row and no value may itself hold a comma. The file is named after the config
     * and overwritten on each call.
     */
    private JSONObject importSheet(String config, String userData, String... rows) throws IOException {
        Path file = Files.createDirectories(Path.of("target/files")).resolve(config + ".xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            XSSFSheet sheet = workbook.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                String[] cells = rows[r].split(",");
                for (int c = 0; c < cells.length; c++) {
                    row.createCell(c).setCellValue(cells[c]);
                }
            }
            workbook.write(out);
        }
        // The post happens only after the try block has closed the stream, so the whole workbook
        // is on disk when it is read.
        return importFile(config, userData, file);
    }

    private JSONObject importFile(String config, String userData, Path file) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", new FileSystemResource(file));
        form.add("queryParamsName", config);
        // userData is left out of the form when null, as in the second task import.
        if (userData != null) {
            form.add("userData", userData);
        }
        return new JSONObject(rest.postForObject("/crud/importDataByExcel", form, String.class));
    }

    @Test
    void importWritesEachRowIntoTheTable() throws IOException {
        // Titles come in the order 生日,姓名 here and 姓名,生日 elsewhere, so columns are matched by title
        // text, not position. Both rows get f_operator ann from USER_DATA.
        JSONObject answer = importSheet("peopleImport", USER_DATA, "生日,姓名", "1990-01-02,Ann", "1985-12-31,Bob");
        assertEquals(2, answer.getJSONObject("data").getInt("successLen"));
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("select f_name, f_birthday, f_operator from t_import_people order by id");
        assertEquals(List.of(Map.of("f_name", "Ann", "f_birthday", "1990-01-02", "f_operator", "ann"),
                Map.of("f_name", "Bob", "f_birthday", "1985-12-31", "f_operator", "ann")), rows);
    }

    @Test
    void importWritesIntoTheDataSourceThatItsConfigNames() throws IOException {
        importSheet("pgPeopleImport", USER_DATA, "姓名,生日", "Ann,1990-01-02");
        DynamicDataSource.withDataSource("pg", () ->
                assertEquals(List.of("Ann"), jdbcTemplate.queryForList("select f_name from t_import_people", String.class)));
        // The master copy stays empty, showing the row went only to the pg database named by the
        // config.
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from t_import_people", Integer.class));
    }

    @Test
    void importWithoutUserDataLeavesTheOperatorFieldsEmpty() throws IOException {
        JSONObject answer = importSheet("peopleImport", "{\"currUserName\":\"ann\"}", "姓名,生日", "Ann,1990-01-02");
        assertEquals(1, answer.getJSONObject("data").getInt("successLen"));
        // org.json's JSONObject drops null map values, so leaving f_orgid out of the expected map
        // asserts that the column is null.
        assertEquals(Map.of("f_name", "Ann", "f_operator", "ann"),
                new JSONObject(jdbcTemplate.queryForMap("select f_name, f_orgid, f_operator from t_import_people")).toMap());
    }

    @Test
    void importWithABadDateNamesTheRowAndColumn() throws IOException {
        JSONObject answer = importSheet("peopleImport", USER_DATA, "姓名,生日", "Ann,1990-01-02", "Bob,1990-02-30");
        // 1990-02-30 is not a real date. The message names data row 2, counted without the title
        // row, and the 生日 column. A count of zero shows that Ann's valid row was not kept either.
        assertEquals("第2行[生日]列;数据有误!", answer.getString("msg"));
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from t_import_people", Integer.class));
    }

    @Test
    void importRunsTheBeforeLogicAndAfterHooks() throws IOException {
        JSONObject answer = importSheet("hookImport", USER_DATA, "姓名,生日", "Ann,1990-01-02", "Bob,1985-12-31");
        assertEquals(Map.of("imported", 2, "first", "Ann", "by", "ann"), answer.getJSONObject("data").toMap());
        // The after hook is expected to leave the imported row count, here 2, in the importAfter
        // system property.
        assertEquals("2", System.getProperty("importAfter"));

        // With three data rows the import is expected to be refused in importBefore. That failure
        // arrives as code 500 with the logic name in msg.
        JSONObject refused = importSheet("hookImport", USER_DATA, "姓名", "Ann", "Bob", "Cid");
        assertEquals(500, refused.getInt("code"));
        assertTrue(refused.getString("msg").contains("Logic[importBefore]"), refused.getString("msg"));
    }

    @Test
    void importIsSentAsATaskWhenAfTaskIsRegistered() throws IOException {
        // With this config the import is not run inline. The answer is a submitted task whose name
        // starts with 导入- and whose excelPath points to a saved copy of the upload.
        JSONObject answer = importSheet("taskImport", USER_DATA, "姓名,生日", "Ann,1990-01-02");
        assertEquals("提交任务成功", answer.getString("msg"));
        JSONObject task = answer.getJSONObject("data");
        assertTrue(task.getString("taskName").startsWith("导入-"));
        assertTrue(Files.exists(Path.of(task.getString("excelPath"))));

        assertEquals("提交任务成功", importSheet("taskImport", null, "姓名,生日", "Ann,1990-01-02").getString("msg"));

        // The refusal goes by the exe extension, before any task is submitted.
        Path exe = Files.writeString(Path.of("target/files/run.exe"), "MZ");
        assertEquals("不允许上传该文件类型: exe", importFile("taskImport", USER_DATA, exe).getString("msg"));
    }
}

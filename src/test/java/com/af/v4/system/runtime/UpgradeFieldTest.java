/*
 * Tests UpgradeField, which builds SQL to look for a column and to add it. The SQL runs on the
 * live master and pg databases and is compared as plain strings for the Oracle, SQL Server and
 * openGauss sources chosen with withDataSource. The last test checks that
 * EntityService.partialSave inserts a missing row and later updates only the columns it is given.
 */
package com.af.v4.system.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.jpa.service.EntityService;
import com.af.v4.system.runtime.dto.UpgradeField;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class UpgradeFieldTest {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private EntityService entityService;

    /**
     * Shared by the master and Postgres tests. The row with id 1 exists before F_Time is added, so
     * a non-null f_time afterwards shows that the now default reached existing rows. The search
     * SQL returns no row before the add and one row after it.
     */
    private void addsMissingColumn() {
        jdbcTemplate.execute("drop table if exists t_upgrade");
        jdbcTemplate.execute("create table t_upgrade (id int primary key, f_name varchar(20))");
        jdbcTemplate.update("insert into t_upgrade (id) values (1)");
        UpgradeField time = new UpgradeField("t_upgrade", "F_Time", "datetime", UpgradeField.DEFAULT_NOW_DATE);
        UpgradeField amount = new UpgradeField("t_upgrade", "F_Amount", "decimal(10,2)");
        assertTrue(jdbcTemplate.queryForList(time.getSearchSql()).isEmpty());
        jdbcTemplate.execute(time.getAddSql());
        jdbcTemplate.execute(amount.getAddSql());
        assertEquals(1, jdbcTemplate.queryForList(time.getSearchSql()).size());
        assertEquals(1, jdbcTemplate.queryForList(amount.getSearchSql()).size());
        // The mixed-case F_Time is found as f_time because unquoted identifiers are matched
        // without regard to case.
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from t_upgrade where f_time is not null", Integer.class));
    }

    @Test
    void upgradeFieldAddsAMissingColumnOnMariaDb() {
        addsMissingColumn();
    }

    @Test
    void upgradeFieldAddsAMissingColumnOnPostgres() {
        // The method reference runs the whole sequence on the pg pool, table creation included.
        DynamicDataSource.withDataSource("pg", this::addsMissingColumn);
    }

    @Test
    void upgradeFieldSqlOfOracleSqlServerAndOpenGauss() {
        // This field is built once outside the blocks, yet each block asserts different SQL. So
        // the text follows the data source current when a getter is called.
        UpgradeField field = new UpgradeField("T_Upgrade", "F_Time", "datetime", "now");
        DynamicDataSource.withDataSource("oracle", () -> {
            assertEquals("select 1 from user_tab_columns where table_name = 'T_UPGRADE' and column_name = 'F_TIME'", field.getSearchSql());
            assertEquals("alter table T_UPGRADE add F_TIME date default SYSDATE", field.getAddSql());
            // For Oracle, varchar(20) becomes varchar2(20) and the names are upper-cased.
            assertEquals("alter table T_UPGRADE add F_NAME varchar2(20)", new UpgradeField("T_Upgrade", "F_Name", "varchar(20)").getAddSql());
        });
        DynamicDataSource.withDataSource("sqlserver", () -> {
            // SQL Server keeps the names' case as given, while Oracle upper-cases them and
            // openGauss lower-cases them. The default for now differs per database.
            assertEquals("select 1 from syscolumns where id = object_id('T_Upgrade') and name = 'F_Time'", field.getSearchSql());
            assertEquals("alter table T_Upgrade add F_Time datetime default GETDATE()", field.getAddSql());
            assertEquals("alter table T_Upgrade add F_Note nvarchar(max)", new UpgradeField("T_Upgrade", "F_Note", "text").getAddSql());
        });
        DynamicDataSource.withDataSource("opengauss", () -> {
            assertEquals("select 1 from information_schema.columns where table_name = 't_upgrade' and column_name = 'f_time'", field.getSearchSql());
            assertEquals("alter table t_upgrade add column f_time timestamp default CURRENT_TIMESTAMP", field.getAddSql());
        });
        // An unknown data source name is expected to throw ServiceException.
        assertThrows(ServiceException.class, () -> DynamicDataSource.withDataSource("nowhere", () -> { }));
    }

    @Test
    void partialSaveInsertsThenUpdatesOnlyTheGivenColumns() {
        jdbcTemplate.execute("drop table if exists t_partial");
        jdbcTemplate.execute("create table t_partial (id int primary key, f_name varchar(20), f_phone varchar(20))");
        // The second save carries only id and f_phone. The expected row still has f_name Ann, so
        // keys left out are untouched rather than set to null.
        entityService.partialSave("t_partial", new JSONObject().put("id", 7).put("f_name", "Ann").put("f_phone", "111"));
        entityService.partialSave("t_partial", new JSONObject().put("id", 7).put("f_phone", "222"));
        assertEquals(List.of(Map.of("id", 7, "f_name", "Ann", "f_phone", "222")), jdbcTemplate.queryForList("select * from t_partial"));
    }
}

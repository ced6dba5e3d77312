package com.af.v4.system.common.jpa.service;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the framework's entity service: saves the given columns of a row on the current
 * data source.
 */
@Service
public class EntityService {

    private final JdbcTemplate jdbcTemplate;

    public EntityService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Updates the row of that id where it exists, else inserts one; only the given columns.
     */
    public void partialSave(String tableName, JSONObject row) {
        List<String> columns = new ArrayList<>(row.keySet());
        List<Object> values = new ArrayList<>();
        columns.forEach(column -> values.add(JSONObject.NULL.equals(row.get(column)) ? null : row.get(column)));
        boolean exists = row.has("id") && !jdbcTemplate.queryForList(
                "select 1 from " + tableName + " where id = ?", row.get("id")).isEmpty();
        if (exists) {
            values.add(row.get("id"));
            jdbcTemplate.update("update " + tableName + " set " + String.join(" = ?, ", columns) + " = ? where id = ?",
                    values.toArray());
        } else {
            jdbcTemplate.update("insert into " + tableName + " (" + String.join(", ", columns) + ") values ("
                    + String.join(", ", columns.stream().map(column -> "?").toList()) + ")", values.toArray());
        }
    }
}

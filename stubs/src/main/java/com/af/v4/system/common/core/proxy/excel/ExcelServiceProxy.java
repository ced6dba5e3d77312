/*
 * Reads the first sheet with Apache POI and matches header cells to the given titles by trimmed
 * text. It returns each later present row as a map from title index to formatted cell text.
 */
package com.af.v4.system.common.core.proxy.excel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONArray;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the framework's Excel service, with Apache POI: the first row of the first sheet
 * holds the titles.
 */
@Service
public class ExcelServiceProxy implements IExcelServiceProxy {

    @Override
    public List<Map<Integer, String>> importExcel(InputStream stream, JSONArray titles) throws IOException {
        List<Object> titleList = titles.toList();
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(stream)) {
            Sheet sheet = workbook.getSheetAt(0);
            Row header = sheet.getRow(sheet.getFirstRowNum());
            Map<Integer, Integer> columns = new HashMap<>();
            for (Cell cell : header) {
                int index = titleList.indexOf(formatter.formatCellValue(cell).trim());
                if (index >= 0) {
                    columns.put(index, cell.getColumnIndex());
                }
            }
            List<Map<Integer, String>> rows = new ArrayList<>();
            for (int r = header.getRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row != null) {
                    Map<Integer, String> data = new HashMap<>();
                    columns.forEach((index, column) -> data.put(index, formatter.formatCellValue(row.getCell(column))));
                    rows.add(data);
                }
            }
            return rows;
        }
    }
}

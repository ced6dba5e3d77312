package com.af.v4.system.common.core.proxy.excel;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Stand-in for the framework's Excel service.
 */
public interface IExcelServiceProxy {

    /**
     * Each data row of the first sheet, as a map from the title's index to the cell's text.
     */
    List<Map<Integer, String>> importExcel(InputStream stream, JSONArray titles) throws IOException;
}

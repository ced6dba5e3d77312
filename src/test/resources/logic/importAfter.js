java.lang.System.setProperty("importAfter", "" + data.datas.length);

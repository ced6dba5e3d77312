java.lang.System.setProperty("asyncMark", data.id);

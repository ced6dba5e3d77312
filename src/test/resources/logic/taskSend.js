return {taskName: data.f_task_name, excelPath: data.f_tag2.excelPath};

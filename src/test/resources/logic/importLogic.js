return {imported: data.datas.length, first: data.datas[0].f_name, by: data.userData.currUserName};

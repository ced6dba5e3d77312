return {status: 400, msg: "bad " + data.name};

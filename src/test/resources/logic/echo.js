return {name: data.name, token: header.token};

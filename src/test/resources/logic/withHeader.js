return {header: {"X-Test": "yes"}, content: {ok: true}};

return {a: 1;

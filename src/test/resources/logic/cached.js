return {n: Math.random()};

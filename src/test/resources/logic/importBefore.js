if (data.datas.length > 2) {
    throw new Error("too many rows");
}
return {status: 0};

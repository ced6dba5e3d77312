-- Stand-in for the framework file store's table of records, run by Spring at start on the master data source.
create table if not exists t_files (
    id int primary key auto_increment,
    f_filename varchar(255),
    f_realname varchar(255),
    f_realpath varchar(1000),
    f_size bigint,
    f_filetype varchar(50),
    f_operator varchar(100),
    f_formtype varchar(100),
    f_usetype varchar(100),
    f_uploaddate datetime
);

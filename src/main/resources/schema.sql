-- Databases and tables that the service's SQL uses. Load with: mariadb -h127.0.0.1 -uroot < src/main/resources/schema.sql

create database if not exists bdb;
create database if not exists mdb;
create database if not exists pdb;

create table if not exists bdb.winning_outcome_tmp (
	market_line_id bigint auto_increment primary key,
	parent_match_id varchar(64) not null,
	sub_type_id varchar(64) not null,
	specifiers varchar(255) not null default '',
	won_outcomes text,
	won_outcome_ids text,
	voided_outcome_ids text,
	void_factor double,
	producer int,
	status int default 2,
	b_status int default null,
	created datetime,
	modified timestamp not null default current_timestamp on update current_timestamp,
	unique key line (parent_match_id, sub_type_id, specifiers)
);

create table if not exists bdb.winning_outcome (
	parent_match_id varchar(64) not null,
	sub_type_id varchar(64) not null,
	specifiers varchar(255),
	won_outcomes text,
	won_outcome_ids text,
	voided_outcome_ids text,
	void_factor double,
	producer int,
	status int,
	created datetime
);

create table if not exists bdb.bet (
	bet_id bigint auto_increment primary key,
	profile_id bigint,
	bet_amount double,
	total_odd double,
	possible_win double,
	status int,
	created datetime default current_timestamp
);

create table if not exists bdb.bet_slip (
	bet_slip_id bigint auto_increment primary key,
	bet_id bigint not null,
	parent_match_id varchar(64) not null,
	sub_type_id varchar(64) not null,
	specifiers varchar(255),
	outcome_id varchar(64),
	odd_value double,
	total_games int,
	status int
);

create table if not exists bdb.matche_voiding (
	parent_match_id varchar(64) primary key,
	status int,
	created datetime,
	modified timestamp not null default current_timestamp on update current_timestamp
);

create table if not exists mdb.matche_wo (
	parent_match_id varchar(64) primary key,
	created datetime
);

create table if not exists pdb.transaction (
	transaction_id bigint auto_increment primary key,
	profile_id bigint,
	reference_id bigint,
	reference_type_id int,
	amount double,
	running_balance double,
	channel_id varchar(32),
	created_by varchar(32),
	created datetime
);

create table if not exists pdb.profile_balance (
	profile_id bigint primary key,
	balance double
);

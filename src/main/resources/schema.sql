-- Database um: every table the DAOs use. Load with: mariadb < src/main/resources/schema.sql
CREATE DATABASE IF NOT EXISTS um DEFAULT CHARACTER SET utf8mb4;
USE um;
CREATE USER IF NOT EXISTS 'um'@'localhost' IDENTIFIED BY 'um';
CREATE USER IF NOT EXISTS 'um'@'127.0.0.1' IDENTIFIED BY 'um';
GRANT ALL ON um.* TO 'um'@'localhost';
GRANT ALL ON um.* TO 'um'@'127.0.0.1';

DROP TABLE IF EXISTS am_account;
CREATE TABLE am_account (
  id INT AUTO_INCREMENT PRIMARY KEY,
  account VARCHAR(128),
  password VARCHAR(128),
  auth_key VARCHAR(128),
  portrait_url VARCHAR(1024),
  phone VARCHAR(32),
  robot_qrcode_url VARCHAR(1024),
  master_robot_nick_name VARCHAR(128),
  slave_robot_nick_name VARCHAR(128),
  product_code VARCHAR(64),
  validate_date DATETIME NOT NULL,
  invalidate_date DATETIME NOT NULL,
  KEY (account), KEY (auth_key)
);

DROP TABLE IF EXISTS am_admin;
CREATE TABLE am_admin (
  id INT AUTO_INCREMENT PRIMARY KEY,
  account_id INT NOT NULL DEFAULT 0,
  open_id VARCHAR(64),
  wechat_id VARCHAR(64),
  admin_type INT,
  status INT,
  union_id VARCHAR(64),
  KEY (account_id), KEY (open_id), KEY (wechat_id)
);

DROP TABLE IF EXISTS am_authorized_gongzhonghao_info;
CREATE TABLE am_authorized_gongzhonghao_info (
  id INT AUTO_INCREMENT PRIMARY KEY,
  account_id INT,
  app_id VARCHAR(64),
  refresh_token VARCHAR(512),
  func_info VARCHAR(512),
  nick_name VARCHAR(128),
  head_img VARCHAR(1024),
  service_type INT,
  verify_type INT,
  gongzhonghao_id VARCHAR(64),
  alias VARCHAR(128),
  qrcode_url VARCHAR(1024),
  is_del INT NOT NULL DEFAULT 0,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  KEY (app_id), KEY (account_id), KEY (gongzhonghao_id)
);

DROP TABLE IF EXISTS am_category;
CREATE TABLE am_category (
  id INT AUTO_INCREMENT PRIMARY KEY,
  account_id INT,
  name VARCHAR(128),
  is_default INT NOT NULL DEFAULT 0,
  description VARCHAR(1024),
  notification TEXT,
  auto_change_qrcode TINYINT(1) NOT NULL DEFAULT 0,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  KEY (account_id)
);

DROP TABLE IF EXISTS am_chatroom;
CREATE TABLE am_chatroom (
  id INT AUTO_INCREMENT PRIMARY KEY,
  group_id VARCHAR(128) NOT NULL,
  category_id INT,
  is_select TINYINT(1) NOT NULL DEFAULT 0,
  max_number INT,
  UNIQUE KEY (group_id), KEY (category_id)
);

DROP TABLE IF EXISTS am_chatroom_qrcode;
CREATE TABLE am_chatroom_qrcode (
  id INT AUTO_INCREMENT PRIMARY KEY,
  group_id VARCHAR(128) NOT NULL,
  url VARCHAR(1024),
  name VARCHAR(256),
  is_valid TINYINT(1) NOT NULL DEFAULT 1,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  UNIQUE KEY (group_id)
);

DROP TABLE IF EXISTS am_gongzhonghao_chatroom_qrcode_media;
CREATE TABLE am_gongzhonghao_chatroom_qrcode_media (
  id INT AUTO_INCREMENT PRIMARY KEY,
  group_id VARCHAR(128) NOT NULL,
  url VARCHAR(1024),
  name VARCHAR(256),
  app_id VARCHAR(64) NOT NULL,
  media_id VARCHAR(256),
  create_time DATETIME,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  wechat_url VARCHAR(1024),
  UNIQUE KEY (group_id, app_id)
);

DROP TABLE IF EXISTS am_gongzhonghao_fans_task;
CREATE TABLE am_gongzhonghao_fans_task (
  id INT AUTO_INCREMENT PRIMARY KEY,
  topic VARCHAR(256),
  app_id VARCHAR(64),
  check_type INT,
  image_url VARCHAR(1024),
  group_strategy_id INT,
  check_category_id INT,
  checked_category_id INT,
  is_stop INT NOT NULL DEFAULT 0,
  gongzhonghao_strategy_id INT,
  account_id INT,
  image_name VARCHAR(256),
  media_id VARCHAR(256),
  open_id VARCHAR(64),
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  KEY (app_id), KEY (account_id)
);

DROP TABLE IF EXISTS am_gongzhonghao_fans_user_check_info;
CREATE TABLE am_gongzhonghao_fans_user_check_info (
  id INT AUTO_INCREMENT PRIMARY KEY,
  group_id VARCHAR(128),
  wechat_id VARCHAR(64),
  type INT,
  img VARCHAR(1024),
  status TINYINT(1) NOT NULL DEFAULT 0,
  KEY (group_id)
);

DROP TABLE IF EXISTS am_gongzhonghao_invite_card_media;
CREATE TABLE am_gongzhonghao_invite_card_media (
  id INT AUTO_INCREMENT PRIMARY KEY,
  app_id VARCHAR(64),
  open_id VARCHAR(64),
  media_id VARCHAR(256),
  filepath VARCHAR(1024),
  url VARCHAR(1024),
  task_id INT,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  KEY (app_id, open_id, task_id)
);

DROP TABLE IF EXISTS am_gongzhonghao_invite_card_task;
CREATE TABLE am_gongzhonghao_invite_card_task (
  id INT AUTO_INCREMENT PRIMARY KEY,
  topic VARCHAR(256),
  app_id VARCHAR(64),
  keywords VARCHAR(1024),
  limits INT,
  background VARCHAR(1024),
  styles TEXT,
  card_url VARCHAR(1024),
  wechat_url VARCHAR(1024),
  finish_content TEXT NOT NULL,
  owner_open_id VARCHAR(64),
  focus_push TINYINT(1) NOT NULL DEFAULT 0,
  type TINYINT(1) NOT NULL DEFAULT 1,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  qrcode_posx INT,
  qrcode_posy INT,
  qrcode_width INT,
  qrcode_height INT,
  KEY (app_id)
);

DROP TABLE IF EXISTS am_gongzhonghao_invite_card_union;
CREATE TABLE am_gongzhonghao_invite_card_union (
  id INT AUTO_INCREMENT PRIMARY KEY,
  app_id VARCHAR(64),
  fuwuhao_app_id VARCHAR(64),
  status TINYINT(1) NOT NULL DEFAULT 1
);

DROP TABLE IF EXISTS am_gongzhonghao_invite_user_conn;
CREATE TABLE am_gongzhonghao_invite_user_conn (
  id INT AUTO_INCREMENT PRIMARY KEY,
  app_id VARCHAR(64),
  open_id VARCHAR(64),
  invited_open_id VARCHAR(64),
  status INT NOT NULL DEFAULT 0,
  nick_name VARCHAR(128),
  task_id INT,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  KEY (app_id, open_id)
);

DROP TABLE IF EXISTS am_gongzhonghao_kefu_reply;
CREATE TABLE am_gongzhonghao_kefu_reply (
  id INT AUTO_INCREMENT PRIMARY KEY,
  chat_record_id INT,
  from_username VARCHAR(128),
  wechat_msg_type INT,
  content TEXT,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  KEY (chat_record_id)
);

DROP TABLE IF EXISTS am_gongzhonghao_menu;
CREATE TABLE am_gongzhonghao_menu (
  id INT AUTO_INCREMENT PRIMARY KEY,
  app_id VARCHAR(64) NOT NULL,
  menu TEXT,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  UNIQUE KEY (app_id)
);

DROP TABLE IF EXISTS am_gongzhonghao_msg_record;
CREATE TABLE am_gongzhonghao_msg_record (
  id INT AUTO_INCREMENT PRIMARY KEY,
  openid VARCHAR(64),
  type INT,
  raw_content TEXT,
  time DATETIME,
  gongzhonghao_id VARCHAR(64),
  app_id VARCHAR(64),
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  status INT NOT NULL DEFAULT 0,
  KEY (app_id, openid)
);

DROP TABLE IF EXISTS am_gongzhonghao_openid_group;
CREATE TABLE am_gongzhonghao_openid_group (
  id INT AUTO_INCREMENT PRIMARY KEY,
  app_id VARCHAR(64) NOT NULL,
  openid VARCHAR(64) NOT NULL,
  group_id VARCHAR(128),
  category_id INT NOT NULL,
  UNIQUE KEY (app_id, openid, category_id)
);

DROP TABLE IF EXISTS am_gongzhonghao_prism_record;
CREATE TABLE am_gongzhonghao_prism_record (
  id INT AUTO_INCREMENT PRIMARY KEY,
  raw_content TEXT
);

DROP TABLE IF EXISTS am_gongzhonghao_qrcode_reply;
CREATE TABLE am_gongzhonghao_qrcode_reply (
  id INT AUTO_INCREMENT PRIMARY KEY,
  category_id INT,
  limitation INT,
  preference_group_id VARCHAR(128),
  auto_create TINYINT(1),
  auto_qrcode TINYINT(1),
  group_prefix VARCHAR(128),
  group_number VARCHAR(32),
  group_suffix VARCHAR(128),
  robot_admin TINYINT(1),
  current_number INT,
  is_open_groups TINYINT(1),
  user_define TINYINT(1),
  img_url VARCHAR(1024),
  img_name VARCHAR(256),
  admin_wechat_id_list TEXT,
  pos_x INT NOT NULL DEFAULT 0,
  pos_y INT NOT NULL DEFAULT 0,
  width INT NOT NULL DEFAULT 0,
  height INT NOT NULL DEFAULT 0,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  KEY (category_id)
);

DROP TABLE IF EXISTS am_gongzhonghao_reply_content;
CREATE TABLE am_gongzhonghao_reply_content (
  id INT AUTO_INCREMENT PRIMARY KEY,
  content_type INT,
  content TEXT,
  strategy_id INT,
  content_order INT,
  media_id VARCHAR(256),
  category_id INT,
  is_stop INT NOT NULL DEFAULT 0,
  KEY (strategy_id)
);

DROP TABLE IF EXISTS am_gongzhonghao_strategy;
CREATE TABLE am_gongzhonghao_strategy (
  id INT AUTO_INCREMENT PRIMARY KEY,
  reply_type INT,
  keyword VARCHAR(1024),
  permission INT,
  app_id VARCHAR(64),
  is_stop INT NOT NULL DEFAULT 0,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  KEY (app_id)
);

DROP TABLE IF EXISTS am_gongzhonghao_summary_data;
CREATE TABLE am_gongzhonghao_summary_data (
  id INT AUTO_INCREMENT PRIMARY KEY,
  app_id VARCHAR(64) NOT NULL,
  create_time DATE NOT NULL,
  news INT,
  new_user INT,
  user_cumulate INT,
  user_source INT,
  cancel_user INT,
  UNIQUE KEY (app_id, create_time)
);

DROP TABLE IF EXISTS am_gongzhonghao_umeng_user;
CREATE TABLE am_gongzhonghao_umeng_user (
  id INT AUTO_INCREMENT PRIMARY KEY,
  app_id VARCHAR(64),
  scope TINYINT(1),
  KEY (app_id)
);

DROP TABLE IF EXISTS am_gongzhonghao_user;
CREATE TABLE am_gongzhonghao_user (
  id INT AUTO_INCREMENT PRIMARY KEY,
  openid VARCHAR(64),
  unionid VARCHAR(64),
  city VARCHAR(64),
  province VARCHAR(64),
  country VARCHAR(64),
  headimgurl VARCHAR(1024),
  language VARCHAR(32),
  nickname VARCHAR(128),
  remark VARCHAR(256),
  sex INT,
  gongzhonghao_id VARCHAR(64),
  subscribe_time BIGINT,
  tagid_list VARCHAR(512) NOT NULL DEFAULT '',
  ori_nickname VARCHAR(128),
  groupid VARCHAR(64),
  KEY (openid)
);

DROP TABLE IF EXISTS am_gongzhonghao_user_union_id_conn;
CREATE TABLE am_gongzhonghao_user_union_id_conn (
  id INT AUTO_INCREMENT PRIMARY KEY,
  app_id VARCHAR(64),
  open_id VARCHAR(64),
  union_id VARCHAR(64),
  KEY (app_id, open_id)
);

DROP TABLE IF EXISTS am_group_fans_task_id;
CREATE TABLE am_group_fans_task_id (
  id INT AUTO_INCREMENT PRIMARY KEY,
  task_id INT,
  status TINYINT(1)
);

DROP TABLE IF EXISTS am_group_gongzhonghao_user_conn;
CREATE TABLE am_group_gongzhonghao_user_conn (
  id INT AUTO_INCREMENT PRIMARY KEY,
  app_id VARCHAR(64),
  open_id VARCHAR(64) NOT NULL,
  wechat_id VARCHAR(64),
  UNIQUE KEY (open_id)
);

DROP TABLE IF EXISTS am_group_reply_content;
CREATE TABLE am_group_reply_content (
  id INT AUTO_INCREMENT PRIMARY KEY,
  content_type INT,
  content TEXT,
  strategy_id INT,
  content_order INT,
  KEY (strategy_id)
);

DROP TABLE IF EXISTS am_group_strategy;
CREATE TABLE am_group_strategy (
  id INT AUTO_INCREMENT PRIMARY KEY,
  trigger_type INT,
  reply_type INT,
  keyword VARCHAR(1024),
  gap_time INT,
  max_count INT,
  is_stop TINYINT(1),
  is_fuzzy_match TINYINT(1),
  account_id INT
);

DROP TABLE IF EXISTS am_group_strategy_category_conn;
CREATE TABLE am_group_strategy_category_conn (
  id INT AUTO_INCREMENT PRIMARY KEY,
  strategy_id INT,
  category_id INT,
  KEY (category_id)
);

DROP TABLE IF EXISTS am_subscribe_resource_appid_info;
CREATE TABLE am_subscribe_resource_appid_info (
  id INT AUTO_INCREMENT PRIMARY KEY,
  account_id INT,
  app_id VARCHAR(64),
  app_url VARCHAR(1024),
  template_id VARCHAR(128),
  `index` INT
);

DROP TABLE IF EXISTS am_subscribe_resource_list;
CREATE TABLE am_subscribe_resource_list (
  id INT AUTO_INCREMENT PRIMARY KEY,
  account_id INT,
  description VARCHAR(1024),
  img_url VARCHAR(1024),
  keyword VARCHAR(256),
  status TINYINT(1),
  `index` INT
);

DROP TABLE IF EXISTS am_subscribe_resource_page;
CREATE TABLE am_subscribe_resource_page (
  id INT AUTO_INCREMENT PRIMARY KEY,
  desription VARCHAR(1024)
);

DROP TABLE IF EXISTS am_subscribe_resource_user_info;
CREATE TABLE am_subscribe_resource_user_info (
  id INT AUTO_INCREMENT PRIMARY KEY,
  open_id VARCHAR(64) NOT NULL,
  resource_id INT NOT NULL,
  status TINYINT(1),
  `index` INT,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  UNIQUE KEY (open_id, resource_id)
);

DROP TABLE IF EXISTS storm_sun_wechat_chatroom;
CREATE TABLE storm_sun_wechat_chatroom (
  wechat_chatroom VARCHAR(128) PRIMARY KEY,
  raw_content TEXT
);

DROP TABLE IF EXISTS openid_group_conn;
CREATE TABLE openid_group_conn (
  openid VARCHAR(64),
  groupid VARCHAR(128)
);

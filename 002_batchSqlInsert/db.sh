#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is absent, starts it on localhost:3306 and
# loads schema.sql. Run as root.
set -e
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  service mariadb start >/dev/null || (mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld && (mysqld_safe >/dev/null 2>&1 &))
  for i in $(seq 1 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb < schema.sql
mkdir -p /var/www/logger/logs

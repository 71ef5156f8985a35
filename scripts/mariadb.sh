#!/usr/bin/env bash
# Installs Debian's mariadb-server when missing, starts it on 127.0.0.1:3306 and creates the
# example's database apmdemo, its user apm (password apm) and its table.
set -euo pipefail
export PATH="$PATH:/usr/sbin:/sbin"
cd "$(dirname "$0")/.."
if ! command -v mariadbd > /dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! mysqladmin ping --silent 2> /dev/null; then
    service mariadb start
fi
for _ in $(seq 1 30); do
    mysqladmin ping --silent 2> /dev/null && break
    sleep 1
done
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS apmdemo;
CREATE USER IF NOT EXISTS 'apm'@'%' IDENTIFIED BY 'apm';
CREATE USER IF NOT EXISTS 'apm'@'localhost' IDENTIFIED BY 'apm';
GRANT ALL ON apmdemo.* TO 'apm'@'%';
GRANT ALL ON apmdemo.* TO 'apm'@'localhost';
SQL
mysql -uroot apmdemo < example/src/main/resources/schema.sql
echo "mariadb: apmdemo ready on 127.0.0.1:3306"

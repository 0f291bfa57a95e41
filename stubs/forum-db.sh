#!/usr/bin/env bash
# Stand-in for the forum's database server: Debian's MariaDB, installed when it is missing, started, with the
# database wbb, its user bbbridge (password bbbridge) and the tables of stubs/wbb.sql. Running it again does no harm.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  service mariadb start >/dev/null
fi
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS wbb;
CREATE USER IF NOT EXISTS 'bbbridge'@'localhost' IDENTIFIED BY 'bbbridge';
GRANT ALL ON wbb.* TO 'bbbridge'@'localhost';
SQL
mariadb wbb < wbb.sql
echo "MariaDB is up: database wbb, user bbbridge, password bbbridge"

#!/usr/bin/env bash
# Starts the MariaDB that application.yml names: installs Debian's mariadb-server if it is
# missing, starts it in the background, creates the database and user. Safe to run again.
set -euo pipefail
conf="$(dirname "$0")/../src/main/resources/application.yml"
prop() { sed -n "s/^ *$1: *//p" "$conf" | head -1; }
url=$(prop url)
db=$(basename "${url%%\?*}")
user=$(prop user)
password=$(prop password)

if ! command -v mariadbd >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mariadbd-safe >/dev/null 2>&1 &)
  for _ in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -u root <<SQL
CREATE DATABASE IF NOT EXISTS \`$db\` DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$password';
CREATE USER IF NOT EXISTS '$user'@'127.0.0.1' IDENTIFIED BY '$password';
GRANT ALL ON \`$db\`.* TO '$user'@'localhost', '$user'@'127.0.0.1';
SQL
echo "MariaDB is up: database $db, user $user"

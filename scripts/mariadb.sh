#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when missing, starts it on 127.0.0.1:3306 and creates
# the database and user that the example's and the tests' settings name (lorleno / lorleno).
set -euo pipefail
if ! command -v mariadbd >/dev/null 2>&1; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	[ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql >/dev/null
	(mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 >/tmp/mariadb.log 2>&1 &)
	for i in $(seq 1 60); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS lorleno CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'lorleno'@'localhost' IDENTIFIED BY 'lorleno';
CREATE USER IF NOT EXISTS 'lorleno'@'127.0.0.1' IDENTIFIED BY 'lorleno';
GRANT ALL PRIVILEGES ON lorleno.* TO 'lorleno'@'localhost';
GRANT ALL PRIVILEGES ON lorleno.* TO 'lorleno'@'127.0.0.1';
SQL
echo "MariaDB ready on 127.0.0.1:3306, database lorleno"

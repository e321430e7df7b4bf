#!/usr/bin/env bash
# Starts MariaDB, builds the framework and runs the example web app in Jetty on localhost:8080.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/mariadb.sh
mvn -B -q install -DskipTests
exec mvn -B -pl example jetty:run

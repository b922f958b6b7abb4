#!/usr/bin/env bash
# Builds everything and runs every test: starts MariaDB with the schema first (db.sh installs it
# when it is absent). Run as root from a clean checkout.
set -e
cd "$(dirname "$0")"
bash 002_batchSqlInsert/db.sh
mvn -B install

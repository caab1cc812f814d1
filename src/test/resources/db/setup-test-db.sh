#!/usr/bin/env bash
# Creates a fresh test database ($KOGUJA_TEST_DB, default koguja_test), loads the schema and the
# test data. Runs psql as the postgres system user when started as root.
set -euo pipefail
cd "$(dirname "$0")/../../../.."
db=${KOGUJA_TEST_DB:-koguja_test}
export PGOPTIONS="-c client_min_messages=warning"
psql_admin() {
	if [ "$(id -u)" = 0 ]; then runuser -u postgres -- psql -X -q -v ON_ERROR_STOP=1 "$@"; else psql -X -q -v ON_ERROR_STOP=1 "$@"; fi
}
psql_admin -d postgres -c "DROP DATABASE IF EXISTS $db WITH (FORCE)" -c "CREATE DATABASE $db"
cat src/main/resources/eelk/koguja/db/koguja.sql src/test/resources/db/test-data.sql | psql_admin -d "$db" > /dev/null

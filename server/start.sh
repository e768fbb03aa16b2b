#!/usr/bin/env bash
# Starts PostgreSQL and the app's Parse backend on 127.0.0.1:1337, and seeds what is missing.
# The server's pid goes to server/parse-server.pid and its output to server/parse-server.log.
set -eu
cd "$(dirname "$0")"
[ -d node_modules ] || npm ci --no-audit --no-fund
pg_ctlcluster 15 main status >/dev/null 2>&1 || pg_ctlcluster 15 main start
# The role and the database "lehra" (its password too), each made when missing.
su postgres -c "psql -qtA -v ON_ERROR_STOP=1 -v name=lehra" <<'SQL'
select format('create role %I login password %L', :'name', :'name') where not exists (select from pg_roles where rolname = :'name') \gexec
select format('create database %I owner %I', :'name', :'name') where not exists (select from pg_database where datname = :'name') \gexec
SQL
if ! curl -sf http://127.0.0.1:1337/parse/health >/dev/null; then
  nohup node backend.js serve > parse-server.log 2>&1 &
  echo $! > parse-server.pid
fi
node backend.js seed

#!/usr/bin/env bash
# The app's Parse backend on this machine: PostgreSQL 15 on localhost:54329 (data under
# $PARSE_BACKEND_DIR), then parse-server (config.json) on http://localhost:1337/parse with files
# on disk under this folder; each start begins with an empty database. Both are stopped by pid.
#   backend.sh start | stop | run COMMAND...   (run: start, run COMMAND, stop, exit with its status)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
state=${PARSE_BACKEND_DIR:-/tmp/pettutorblu-parse}
pgbin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
pgdata=$state/pgdata
as_postgres() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

start() {
  mkdir -p "$state"
  if [ ! -s "$pgdata/PG_VERSION" ]; then
    mkdir -p "$pgdata"
    [ "$(id -u)" = 0 ] && chown postgres "$state" "$pgdata"
    as_postgres "$pgbin/initdb" -D "$pgdata" -A trust -U postgres >"$state/initdb.log"
  fi
  as_postgres "$pgbin/pg_ctl" -D "$pgdata" -o "-p 54329 -k /tmp -c listen_addresses=localhost" \
    -l "$state/postgres.log" -w start >/dev/null
  # Each start begins with an empty database.
  as_postgres "$pgbin/dropdb" -h localhost -p 54329 -U postgres --if-exists parse
  as_postgres "$pgbin/createdb" -h localhost -p 54329 -U postgres parse
  # fs-files-adapter keeps files under the working directory.
  (cd "$here" && exec node_modules/.bin/parse-server config.json >"$state/parse-server.log" 2>&1) &
  echo $! >"$state/parse-server.pid"
  for _ in $(seq 1 120); do
    curl -sf http://localhost:1337/parse/health >/dev/null && return 0
    kill -0 "$(cat "$state/parse-server.pid")" 2>/dev/null || break
    sleep 0.5
  done
  echo "parse-server did not start; see $state/parse-server.log" >&2
  cat "$state/parse-server.log" >&2
  return 1
}

stop() {
  if [ -f "$state/parse-server.pid" ]; then
    kill "$(cat "$state/parse-server.pid")" 2>/dev/null || true
    rm -f "$state/parse-server.pid"
  fi
  [ -f "$pgdata/postmaster.pid" ] && as_postgres "$pgbin/pg_ctl" -D "$pgdata" -m fast -w stop >/dev/null || true
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  run)
    shift
    trap stop EXIT
    start
    "$@"
    ;;
  *) echo "usage: $0 start|stop|run COMMAND..." >&2; exit 2 ;;
esac

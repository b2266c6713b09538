#!/usr/bin/env bash
# Starts a local run: PostgreSQL (installed from Debian's packages if missing), the outside servers of stubs/hosts
# (log in stubs/hosts/target/hosts.log), then the Drive server on http://localhost:8080. Ctrl-C stops both.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v pg_ctlcluster >/dev/null 2>&1; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -q
  apt-get install -y -q postgresql
fi
if ! pg_isready -q -h localhost; then
  cluster=$(pg_lsclusters -h | awk 'NR==1{print $1" "$2}')
  pg_ctlcluster $cluster start
  for _ in $(seq 1 30); do pg_isready -q -h localhost && break; sleep 1; done
fi
su postgres -c "psql -tAc \"SELECT 1 FROM pg_roles WHERE rolname='drive'\"" | grep -q 1 \
  || su postgres -c "psql -c \"CREATE USER drive WITH PASSWORD 'drive'\""
su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname='drive'\"" | grep -q 1 \
  || su postgres -c "psql -c \"CREATE DATABASE drive OWNER drive\""

(cd stubs/hosts && mvn -B -q package)
mvn -B -q -DskipTests package

java -jar stubs/hosts/target/drive-hosts.jar > stubs/hosts/target/hosts.log 2>&1 &
hosts=$!
trap 'kill $hosts 2>/dev/null; wait $hosts 2>/dev/null' EXIT
until grep -q "Drive hosts are up" stubs/hosts/target/hosts.log; do
  kill -0 $hosts 2>/dev/null || { cat stubs/hosts/target/hosts.log; exit 1; }
  sleep 1
done
sed -n '/Drive hosts are up/,/Stop with/p' stubs/hosts/target/hosts.log

java -jar target/drive-1.0.0-SNAPSHOT.jar

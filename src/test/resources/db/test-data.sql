-- Test data: three congregations, a superuser, a clerk who administers congregation 1 and reads
-- congregation 2, and a login role that is no user. The login roles are shared by all test databases of the cluster.
INSERT INTO congregations (id, name, deanery_id) VALUES
	(1, 'Tallinna Jaani', 1), (2, 'Tartu Pauluse', 2), (3, 'Pärnu Eliisabeti', 2);
SELECT setval('congregations_id_seq', 3);

INSERT INTO persons (id, firstname, lastname, sex, birthdate) VALUES
	(1, 'Mari', 'Maasikas', 1, '1970-05-01'), (2, 'Jaan', 'Tamm', 0, '1965-02-03');
SELECT setval('persons_id_seq', 2);
INSERT INTO person_congregations (person_id, congregation_id) VALUES (1, 1), (2, 1);

DO $$ BEGIN
	IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'koguja_admin') THEN
		CREATE ROLE koguja_admin LOGIN;
	END IF;
	IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'koguja_clerk') THEN
		CREATE ROLE koguja_clerk LOGIN;
	END IF;
	IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'koguja_stranger') THEN
		CREATE ROLE koguja_stranger LOGIN;
	END IF;
END $$;
ALTER ROLE koguja_admin PASSWORD 'admin-pass';
ALTER ROLE koguja_clerk PASSWORD 'clerk-pass';
ALTER ROLE koguja_stranger PASSWORD 'stranger-pass';
GRANT koguja_users TO koguja_admin, koguja_clerk, koguja_stranger;

INSERT INTO users (id, username, person_id, congregation_id, access_level) VALUES
	(1, 'koguja_admin', 1, 1, 1), (2, 'koguja_clerk', 2, 1, 0);
SELECT setval('users_id_seq', 2);
INSERT INTO user_congregations (user_id, congregation_id, permission) VALUES (2, 1, 2), (2, 2, 0);

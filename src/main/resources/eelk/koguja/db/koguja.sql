-- Database schema of the parish register. Application users are database roles in the group
-- koguja_users; the v_my_* views and the check functions answer for current_user.
-- Load it as a superuser into an empty database: psql -v ON_ERROR_STOP=1 -f koguja.sql

DO $$ BEGIN
	IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'koguja_users') THEN
		CREATE ROLE koguja_users NOLOGIN;
	END IF;
END $$;

-- The users may read and write every table and view created from here on.
ALTER DEFAULT PRIVILEGES GRANT SELECT, INSERT, UPDATE, DELETE ON TABLES TO koguja_users;
ALTER DEFAULT PRIVILEGES GRANT USAGE ON SEQUENCES TO koguja_users;

-- ---------------------------------------------------------------- tables

CREATE TABLE congregations (
	id serial PRIMARY KEY,
	name varchar(100) NOT NULL,
	deanery_id integer
);

CREATE TABLE persons (
	id serial PRIMARY KEY,
	firstname varchar(100),
	lastname varchar(100),
	maidenname varchar(100),
	code varchar(20),
	sex integer,
	marital_status integer,
	birthplace varchar(100),
	birthdate date,
	birthdate_fuzzy_end date,
	deathdate date,
	deathdate_fuzzy_end date,
	membercard varchar(50),
	profession varchar(100),
	email varchar(100),
	link varchar(200),
	phone varchar(50),
	nationality_id integer,
	religion_id integer,
	citizenship_id integer,
	comment text,
	book varchar(50),
	page varchar(50),
	is_fully_qualified boolean NOT NULL DEFAULT false,
	deleted boolean NOT NULL DEFAULT false,
	modified_on timestamp NOT NULL DEFAULT now()
);

-- A person's congregation membership.
CREATE TABLE person_congregations (
	person_id integer NOT NULL REFERENCES persons,
	congregation_id integer NOT NULL REFERENCES congregations,
	since date NOT NULL DEFAULT current_date,
	PRIMARY KEY (person_id, congregation_id)
);

-- One row for each change of a person.
CREATE TABLE persons_history (
	history_id serial PRIMARY KEY,
	LIKE persons,
	modified_by varchar(63) NOT NULL DEFAULT current_user
);

-- access_level 1 is the superuser flag.
CREATE TABLE users (
	id serial PRIMARY KEY,
	username varchar(63) NOT NULL UNIQUE,
	person_id integer REFERENCES persons,
	congregation_id integer REFERENCES congregations,
	access_level integer NOT NULL DEFAULT 0
);

-- permission: 0 read, 1 write, 2 admin.
CREATE TABLE user_congregations (
	user_id integer NOT NULL REFERENCES users ON DELETE CASCADE,
	congregation_id integer NOT NULL REFERENCES congregations,
	permission integer NOT NULL,
	PRIMARY KEY (user_id, congregation_id)
);

CREATE TABLE addresses (
	id serial PRIMARY KEY,
	country varchar(100),
	county varchar(100),
	city varchar(100),
	street varchar(100),
	house varchar(50),
	postcode varchar(20),
	phone varchar(50),
	comment text,
	congregation_id integer REFERENCES congregations
);

-- A person's address for a validity period; a null bound is open.
CREATE TABLE person_addresses (
	id serial PRIMARY KEY,
	person_id integer REFERENCES persons,
	address_id integer NOT NULL REFERENCES addresses,
	valid_from date,
	valid_to date
);

-- The person name fields keep the baptized person's data when the record has no person link.
CREATE TABLE baptisms (
	id serial PRIMARY KEY,
	congregation_id integer REFERENCES congregations,
	document_number varchar(20),
	congregation_name varchar(100),
	application_date date,
	state integer,
	event_date date,
	event_date_fuzzy_end date,
	event_start time,
	event_end time,
	donation_id integer,
	scriptural_passage varchar(200),
	legitimation varchar(200),
	officiant_id integer,
	location_id integer,
	comment text,
	person_id integer REFERENCES persons,
	person_firstname varchar(100),
	person_lastname varchar(100),
	person_birthdate date,
	person_code varchar(20),
	is_godfather boolean,
	book varchar(50),
	page varchar(50),
	modified_comment text,
	modified_on timestamp NOT NULL DEFAULT clock_timestamp(),
	modified_by varchar(63) NOT NULL DEFAULT current_user,
	deleted boolean NOT NULL DEFAULT false
);

CREATE TABLE baptisms_history (
	history_id serial PRIMARY KEY,
	LIKE baptisms
);

CREATE TABLE baptisms_participants (
	id serial PRIMARY KEY,
	baptism_id integer NOT NULL REFERENCES baptisms,
	person_id integer REFERENCES persons,
	role_id integer
);

CREATE TABLE baptisms_godparents (
	baptism_id integer NOT NULL REFERENCES baptisms,
	person_id integer NOT NULL REFERENCES persons,
	PRIMARY KEY (baptism_id, person_id)
);

CREATE TABLE weddings (
	id serial PRIMARY KEY,
	congregation_id integer REFERENCES congregations,
	document_number varchar(20),
	congregation_name varchar(100),
	application_date date,
	state integer,
	event_date date,
	event_date_fuzzy_end date,
	event_start time,
	event_end time,
	scriptural_passage varchar(200),
	legitimation varchar(200),
	officiant_id integer,
	location_id integer,
	comment text,
	bride_id integer REFERENCES persons,
	bride_firstname varchar(100),
	bride_lastname varchar(100),
	bride_birthdate date,
	bride_code varchar(20),
	bride_marital_status integer,
	groom_id integer REFERENCES persons,
	groom_firstname varchar(100),
	groom_lastname varchar(100),
	groom_birthdate date,
	groom_code varchar(20),
	groom_marital_status integer,
	new_congregation_id integer REFERENCES congregations,
	marriage_is_registered boolean,
	marriage_reg_date date,
	marriage_reg_place varchar(100),
	marriage_cert_no varchar(50),
	marriage_convention_verified boolean,
	book varchar(50),
	page varchar(50),
	modified_comment text,
	modified_on timestamp NOT NULL DEFAULT clock_timestamp(),
	modified_by varchar(63) NOT NULL DEFAULT current_user,
	deleted boolean NOT NULL DEFAULT false
);

CREATE TABLE weddings_history (
	history_id serial PRIMARY KEY,
	LIKE weddings
);

CREATE TABLE weddings_participants (
	id serial PRIMARY KEY,
	wedding_id integer NOT NULL REFERENCES weddings,
	person_id integer REFERENCES persons,
	role_id integer
);

CREATE TABLE confirmations (
	id serial PRIMARY KEY,
	congregation_id integer REFERENCES congregations,
	person_id integer REFERENCES persons,
	event_date date,
	comment text
);

CREATE TABLE funerals (
	id serial PRIMARY KEY,
	congregation_id integer REFERENCES congregations,
	person_id integer REFERENCES persons,
	event_date date,
	comment text
);

CREATE TABLE donation_types (
	id serial PRIMARY KEY,
	name varchar(100) NOT NULL
);

-- A donation for the period from start_date to end_date, such as a year's membership fee.
CREATE TABLE donations (
	id serial PRIMARY KEY,
	congregation_id integer REFERENCES congregations,
	person_id integer REFERENCES persons,
	donation_type_id integer REFERENCES donation_types,
	amount numeric(12, 2) NOT NULL,
	start_date date,
	end_date date,
	comment text
);

-- Type 1 spouses, 2 person1 is a parent of person2, 4 person1 is a godparent of person2.
CREATE TABLE relationship_types (
	id integer PRIMARY KEY,
	name varchar(100) NOT NULL
);

INSERT INTO relationship_types (id, name) VALUES
	(1, 'abikaasa'), (2, 'vanem'), (3, 'sugulane'), (4, 'ristivanem');

-- A relationship is active until end_date is set.
CREATE TABLE relationships (
	id serial PRIMARY KEY,
	congregation_id integer REFERENCES congregations,
	person1_id integer REFERENCES persons,
	person2_id integer REFERENCES persons,
	type_id integer REFERENCES relationship_types,
	comment text,
	start_date date NOT NULL DEFAULT current_date,
	end_date date
);

CREATE TABLE groups (
	id serial PRIMARY KEY,
	name varchar(100) NOT NULL
);

CREATE TABLE group_members (
	group_id integer NOT NULL REFERENCES groups,
	person_id integer NOT NULL REFERENCES persons,
	role varchar(100),
	PRIMARY KEY (group_id, person_id)
);

CREATE TABLE attributes (
	id serial PRIMARY KEY,
	name varchar(100) NOT NULL
);

CREATE TABLE person_attributes (
	person_id integer NOT NULL REFERENCES persons,
	attribute_id integer NOT NULL REFERENCES attributes,
	PRIMARY KEY (person_id, attribute_id)
);

-- ---------------------------------------------------------------- users and permissions

CREATE VIEW v_current_user AS
	SELECT id, username, person_id, access_level, congregation_id FROM users WHERE username = session_user;

CREATE FUNCTION is_superuser() RETURNS boolean LANGUAGE sql STABLE AS $$
	SELECT EXISTS (SELECT 1 FROM users WHERE username = session_user AND access_level = 1)
$$;

-- Permission 0 read, 1 write, 2 admin; a higher one includes the lower. With p_raise a denial
-- fails instead of answering false.
CREATE FUNCTION check_user_cong(p_permission integer, p_congregation_id integer, p_raise boolean)
RETURNS boolean LANGUAGE plpgsql STABLE AS $$
DECLARE
	allowed boolean := is_superuser() OR EXISTS (
		SELECT 1 FROM user_congregations uc JOIN users u ON u.id = uc.user_id
		WHERE u.username = session_user AND uc.congregation_id = p_congregation_id AND uc.permission >= p_permission);
BEGIN
	IF NOT allowed AND p_raise THEN
		RAISE EXCEPTION 'permission % denied in congregation %', p_permission, p_congregation_id
			USING ERRCODE = 'insufficient_privilege';
	END IF;
	RETURN allowed;
END $$;

-- A person without a congregation belongs to the common register, open to every user.
CREATE FUNCTION check_user_person(p_permission integer, p_person_id integer, p_raise boolean)
RETURNS boolean LANGUAGE sql STABLE AS $$
	SELECT COALESCE((SELECT bool_or(check_user_cong(p_permission, congregation_id, p_raise))
		FROM person_congregations WHERE person_id = p_person_id), true)
$$;

CREATE FUNCTION check_user_baptism(p_permission integer, p_id integer, p_raise boolean)
RETURNS boolean LANGUAGE sql STABLE AS $$
	SELECT check_user_cong(p_permission, (SELECT congregation_id FROM baptisms WHERE id = p_id), p_raise)
$$;

CREATE FUNCTION check_user_wedding(p_permission integer, p_id integer, p_raise boolean)
RETURNS boolean LANGUAGE sql STABLE AS $$
	SELECT check_user_cong(p_permission, (SELECT congregation_id FROM weddings WHERE id = p_id), p_raise)
$$;

CREATE FUNCTION check_user_confirmation(p_permission integer, p_id integer, p_raise boolean)
RETURNS boolean LANGUAGE sql STABLE AS $$
	SELECT check_user_cong(p_permission, (SELECT congregation_id FROM confirmations WHERE id = p_id), p_raise)
$$;

CREATE FUNCTION check_user_funeral(p_permission integer, p_id integer, p_raise boolean)
RETURNS boolean LANGUAGE sql STABLE AS $$
	SELECT check_user_cong(p_permission, (SELECT congregation_id FROM funerals WHERE id = p_id), p_raise)
$$;

CREATE FUNCTION check_user_donation(p_permission integer, p_id integer, p_raise boolean)
RETURNS boolean LANGUAGE sql STABLE AS $$
	SELECT check_user_cong(p_permission, (SELECT congregation_id FROM donations WHERE id = p_id), p_raise)
$$;

-- Superusers, and users with write permission in some congregation.
CREATE FUNCTION can_manage_addresses() RETURNS boolean LANGUAGE sql STABLE AS $$
	SELECT is_superuser() OR EXISTS (
		SELECT 1 FROM user_congregations uc JOIN users u ON u.id = uc.user_id
		WHERE u.username = session_user AND uc.permission >= 1)
$$;

-- admin_access: the logged-in user administers the user's congregation.
CREATE VIEW v_my_users AS
	SELECT u.*, check_user_cong(2, u.congregation_id, false) AS admin_access FROM users u;

-- The congregation rights of the users, in the congregations the logged-in user administers.
CREATE VIEW v_user_cong_admin_access AS
	SELECT uc.congregation_id, c.name AS congregation_name, uc.user_id,
		uc.permission >= 0 AS read_access, uc.permission >= 1 AS write_access, uc.permission >= 2 AS admin_access
	FROM user_congregations uc JOIN congregations c ON c.id = uc.congregation_id
	WHERE check_user_cong(2, uc.congregation_id, false);

-- The persons that are users, with the user's congregation.
CREATE VIEW v_cong_users_persons AS
	SELECT p.id, p.firstname, p.lastname, p.birthdate, u.congregation_id
	FROM users u JOIN persons p ON p.id = u.person_id
	WHERE NOT p.deleted;

-- Creates the login role, a member of koguja_users, and its users row; p_superuser sets
-- access level 1. Only a superuser or an admin of the congregation may.
CREATE FUNCTION create_user(p_congregation_id integer, p_person_id integer, p_username varchar,
	p_superuser boolean, p_password varchar)
RETURNS integer LANGUAGE plpgsql SECURITY DEFINER AS $$
DECLARE
	new_id integer;
BEGIN
	PERFORM check_user_cong(2, p_congregation_id, true);
	EXECUTE format('CREATE ROLE %I LOGIN PASSWORD %L IN ROLE koguja_users', p_username, p_password);
	INSERT INTO users (username, person_id, congregation_id, access_level)
		VALUES (p_username, p_person_id, p_congregation_id, CASE WHEN p_superuser THEN 1 ELSE 0 END)
		RETURNING id INTO new_id;
	RETURN new_id;
END $$;

-- A null password keeps the old one.
CREATE FUNCTION modify_user(p_id integer, p_password varchar, p_congregation_id integer,
	p_person_id integer, p_superuser boolean)
RETURNS integer LANGUAGE plpgsql SECURITY DEFINER AS $$
DECLARE
	login varchar;
BEGIN
	SELECT username INTO login FROM users WHERE id = p_id;
	PERFORM check_user_cong(2, (SELECT congregation_id FROM users WHERE id = p_id), true);
	IF p_password IS NOT NULL THEN
		EXECUTE format('ALTER ROLE %I PASSWORD %L', login, p_password);
	END IF;
	UPDATE users SET congregation_id = p_congregation_id, person_id = p_person_id,
		access_level = CASE WHEN p_superuser THEN 1 ELSE 0 END
	WHERE id = p_id;
	RETURN p_id;
END $$;

CREATE FUNCTION delete_user(p_id integer) RETURNS void LANGUAGE plpgsql SECURITY DEFINER AS $$
DECLARE
	login varchar;
BEGIN
	SELECT username INTO login FROM users WHERE id = p_id;
	PERFORM check_user_cong(2, (SELECT congregation_id FROM users WHERE id = p_id), true);
	DELETE FROM users WHERE id = p_id;
	EXECUTE format('DROP ROLE %I', login);
END $$;

-- A null permission takes the user's rights in the congregation away.
CREATE FUNCTION set_user_cong(p_user_id integer, p_congregation_id integer, p_permission integer)
RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM check_user_cong(2, p_congregation_id, true);
	IF p_permission IS NULL THEN
		DELETE FROM user_congregations WHERE user_id = p_user_id AND congregation_id = p_congregation_id;
	ELSE
		INSERT INTO user_congregations (user_id, congregation_id, permission)
			VALUES (p_user_id, p_congregation_id, p_permission)
			ON CONFLICT (user_id, congregation_id) DO UPDATE SET permission = EXCLUDED.permission;
	END IF;
END $$;

-- ---------------------------------------------------------------- persons

-- Every person not deleted, with the address valid today and the congregation.
CREATE VIEW v_persons AS
	SELECT p.*, a.street, a.house, a.postcode, a.city, a.county, pc.congregation_id, c.name AS congregation_name
	FROM persons p
	LEFT JOIN LATERAL (
		SELECT ad.* FROM person_addresses pa JOIN addresses ad ON ad.id = pa.address_id
		WHERE pa.person_id = p.id AND (pa.valid_from IS NULL OR pa.valid_from <= current_date)
			AND (pa.valid_to IS NULL OR pa.valid_to >= current_date)
		ORDER BY pa.valid_from DESC NULLS LAST LIMIT 1) a ON true
	LEFT JOIN LATERAL (
		SELECT congregation_id FROM person_congregations WHERE person_id = p.id ORDER BY since DESC LIMIT 1) pc ON true
	LEFT JOIN congregations c ON c.id = pc.congregation_id
	WHERE NOT p.deleted;

-- The persons the logged-in user may read.
CREATE VIEW v_my_persons AS
	SELECT * FROM v_persons WHERE check_user_person(0, id, false);

-- A full member has a donation, such as the membership fee, for the current year. Only the
-- flags that change are written.
CREATE FUNCTION update_is_fully_qualified() RETURNS void LANGUAGE sql AS $$
	UPDATE persons p SET is_fully_qualified = q.paid
	FROM (SELECT pe.id, EXISTS (
			SELECT 1 FROM donations d WHERE d.person_id = pe.id
				AND d.start_date < date_trunc('year', current_date) + interval '1 year'
				AND COALESCE(d.end_date, d.start_date) >= date_trunc('year', current_date)) AS paid
		FROM persons pe) q
	WHERE q.id = p.id AND p.is_fully_qualified <> q.paid
$$;

-- ---------------------------------------------------------------- records the areas share

-- A person's addresses with their validity periods; id is the link's id.
CREATE VIEW v_person_addresses AS
	SELECT pa.id, pa.person_id, pa.address_id, pa.valid_from, pa.valid_to,
		a.country, a.county, a.city, a.street, a.house, a.postcode, a.phone, a.comment
	FROM person_addresses pa JOIN addresses a ON a.id = pa.address_id;

-- The relationships that have not ended.
CREATE VIEW v_relationships AS
	SELECT r.*, t.name AS type_name
	FROM relationships r JOIN relationship_types t ON t.id = r.type_id
	WHERE r.end_date IS NULL;

-- The records of the congregations the logged-in user may read.
CREATE VIEW v_my_baptisms AS
	SELECT * FROM baptisms WHERE NOT deleted AND check_user_cong(0, congregation_id, false);

CREATE VIEW v_my_weddings AS
	SELECT * FROM weddings WHERE NOT deleted AND check_user_cong(0, congregation_id, false);

CREATE VIEW v_my_confirmations AS
	SELECT r.*, c.name AS congregation_name
	FROM confirmations r LEFT JOIN congregations c ON c.id = r.congregation_id
	WHERE check_user_cong(0, r.congregation_id, false);

CREATE VIEW v_my_funerals AS
	SELECT r.*, c.name AS congregation_name
	FROM funerals r LEFT JOIN congregations c ON c.id = r.congregation_id
	WHERE check_user_cong(0, r.congregation_id, false);

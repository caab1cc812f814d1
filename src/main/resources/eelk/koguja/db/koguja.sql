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

-- A full member of a year has a donation, such as the membership fee, whose period touches the year.
CREATE FUNCTION is_full_member(p_person_id integer, p_year integer) RETURNS boolean LANGUAGE sql STABLE AS $$
	SELECT EXISTS (SELECT 1 FROM donations d WHERE d.person_id = p_person_id
		AND d.start_date < make_date(p_year + 1, 1, 1) AND COALESCE(d.end_date, d.start_date) >= make_date(p_year, 1, 1))
$$;

-- The flags say who is a full member in the current year. Only the flags that change are written.
CREATE FUNCTION update_is_fully_qualified() RETURNS void LANGUAGE sql AS $$
	UPDATE persons p SET is_fully_qualified = q.paid
	FROM (SELECT pe.id, is_full_member(pe.id, extract(year FROM current_date)::integer) AS paid FROM persons pe) q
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

-- Addresses and the links of persons to them (MAddress, MPersonAddress, MPerson's address methods).
-- Address writes need write permission in the address's congregation, which a new address takes from
-- the caller; link writes need it for the person.

-- ---------------------------------------------------------------- addresses

CREATE VIEW v_address AS
	SELECT id, country, county, city, street, house, postcode, phone, comment, congregation_id FROM addresses;

-- The addresses valid today of the persons related to person_id.
CREATE VIEW v_relatives_addresses AS
	SELECT DISTINCT r.person_id, a.id, a.country, a.county, a.city, a.street, a.house, a.postcode, a.phone, a.comment
	FROM (SELECT person1_id AS person_id, person2_id AS relative_id FROM v_relationships
		UNION SELECT person2_id, person1_id FROM v_relationships) r
	JOIN person_addresses pa ON pa.person_id = r.relative_id
		AND (pa.valid_from IS NULL OR pa.valid_from <= current_date) AND (pa.valid_to IS NULL OR pa.valid_to >= current_date)
	JOIN addresses a ON a.id = pa.address_id;

CREATE FUNCTION create_address(p_country varchar, p_county varchar, p_city varchar, p_street varchar,
	p_house varchar, p_postcode varchar, p_phone varchar, p_comment varchar, p_congregation_id integer)
RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
	new_id integer;
BEGIN
	PERFORM check_user_cong(1, p_congregation_id, true);
	INSERT INTO addresses (country, county, city, street, house, postcode, phone, comment, congregation_id)
		VALUES (p_country, p_county, p_city, p_street, p_house, p_postcode, p_phone, p_comment, p_congregation_id)
		RETURNING id INTO new_id;
	RETURN new_id;
END $$;

-- The address keeps the congregation it was created in, and the right is checked there.
CREATE FUNCTION modify_address(p_id integer, p_country varchar, p_county varchar, p_city varchar, p_street varchar,
	p_house varchar, p_postcode varchar, p_phone varchar, p_comment varchar, p_congregation_id integer)
RETURNS integer LANGUAGE plpgsql AS $$
BEGIN
	PERFORM check_user_cong(1, (SELECT congregation_id FROM addresses WHERE id = p_id), true);
	UPDATE addresses SET country = p_country, county = p_county, city = p_city, street = p_street, house = p_house,
		postcode = p_postcode, phone = p_phone, comment = p_comment
	WHERE id = p_id;
	RETURN p_id;
END $$;

-- An address that persons still use cannot be deleted (the links' foreign key fails).
CREATE FUNCTION delete_address(p_id integer, p_congregation_id integer) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM check_user_cong(1, (SELECT congregation_id FROM addresses WHERE id = p_id), true);
	DELETE FROM addresses WHERE id = p_id;
END $$;

-- The addresses with the same location; a NULL field matches a NULL field.
CREATE FUNCTION find_duplicate_address(p_country varchar, p_county varchar, p_city varchar, p_street varchar,
	p_house varchar, p_postcode varchar)
RETURNS SETOF v_address LANGUAGE sql STABLE AS $$
	SELECT * FROM v_address
	WHERE country IS NOT DISTINCT FROM p_country AND county IS NOT DISTINCT FROM p_county
		AND city IS NOT DISTINCT FROM p_city AND street IS NOT DISTINCT FROM p_street
		AND house IS NOT DISTINCT FROM p_house AND postcode IS NOT DISTINCT FROM p_postcode
	ORDER BY id
$$;

-- One row for each person link of the addresses: deleted when the person is marked deleted,
-- visible when the link is valid today.
CREATE FUNCTION list_address_users(p_address_ids integer[])
RETURNS TABLE (address_id integer, person_id integer, firstname varchar, lastname varchar, birthdate date,
	deleted boolean, visible boolean)
LANGUAGE sql STABLE AS $$
	SELECT pa.address_id, p.id, p.firstname, p.lastname, p.birthdate, p.deleted,
		(pa.valid_from IS NULL OR pa.valid_from <= current_date) AND (pa.valid_to IS NULL OR pa.valid_to >= current_date)
	FROM person_addresses pa JOIN persons p ON p.id = pa.person_id
	WHERE pa.address_id = ANY (p_address_ids)
	ORDER BY pa.address_id, p.lastname, p.firstname
$$;

-- Every address with dup_group, a number (1, 2, ...) shared by the addresses of equal location,
-- or 0 when the address has no duplicate; persons_count, the persons linked; and can_modify,
-- write permission in the address's congregation.
CREATE FUNCTION list_all_addresses()
RETURNS TABLE (id integer, country varchar, county varchar, city varchar, street varchar, house varchar,
	postcode varchar, phone varchar, comment text, congregation_id integer, dup_group integer,
	persons_count bigint, can_modify boolean)
LANGUAGE sql STABLE AS $$
	SELECT a.id, a.country, a.county, a.city, a.street, a.house, a.postcode, a.phone, a.comment, a.congregation_id,
		CASE WHEN a.same > 1 THEN dense_rank() OVER (ORDER BY a.same > 1 DESC,
			a.country, a.county, a.city, a.street, a.house, a.postcode)::integer ELSE 0 END,
		(SELECT count(DISTINCT pa.person_id) FROM person_addresses pa WHERE pa.address_id = a.id),
		check_user_cong(1, a.congregation_id, false)
	FROM (SELECT ad.*, count(*) OVER (PARTITION BY ad.country, ad.county, ad.city, ad.street, ad.house, ad.postcode) AS same
		FROM addresses ad) a
	ORDER BY a.country, a.county, a.city, a.street, a.house, a.postcode, a.id
$$;

-- The rows of list_all_addresses that have a duplicate.
CREATE FUNCTION list_duplicate_address_groups()
RETURNS TABLE (id integer, country varchar, county varchar, city varchar, street varchar, house varchar,
	postcode varchar, phone varchar, comment text, congregation_id integer, dup_group integer,
	persons_count bigint, can_modify boolean)
LANGUAGE sql STABLE AS $$
	SELECT * FROM list_all_addresses() a WHERE a.dup_group > 0 ORDER BY a.dup_group, a.id
$$;

-- Moves the person links of p_remove_id to p_keep_id and deletes p_remove_id.
CREATE FUNCTION merge_address(p_keep_id integer, p_remove_id integer) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	IF NOT can_manage_addresses() THEN
		RAISE EXCEPTION 'no permission to merge addresses' USING ERRCODE = 'insufficient_privilege';
	END IF;
	UPDATE person_addresses SET address_id = p_keep_id WHERE address_id = p_remove_id;
	DELETE FROM addresses WHERE id = p_remove_id;
END $$;

-- The number of person links of the address.
CREATE FUNCTION get_address_used_count(p_address_id integer) RETURNS integer LANGUAGE sql STABLE AS $$
	SELECT count(*)::integer FROM person_addresses WHERE address_id = p_address_id
$$;

-- ---------------------------------------------------------------- person addresses

-- The congregation argument (-1 for none) is not needed: the person's congregations decide.
CREATE FUNCTION create_person_address(p_person_id integer, p_address_id integer, p_valid_from date,
	p_valid_to date, p_congregation_id integer)
RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
	new_id integer;
BEGIN
	PERFORM check_user_person(1, p_person_id, true);
	INSERT INTO person_addresses (person_id, address_id, valid_from, valid_to)
		VALUES (p_person_id, p_address_id, p_valid_from, p_valid_to)
		RETURNING id INTO new_id;
	RETURN new_id;
END $$;

CREATE FUNCTION modify_person_address(p_id integer, p_valid_from date, p_valid_to date, p_person_id integer,
	p_congregation_id integer)
RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM check_user_person(1, p_person_id, true);
	UPDATE person_addresses SET valid_from = p_valid_from, valid_to = p_valid_to, person_id = p_person_id
	WHERE id = p_id;
END $$;

CREATE FUNCTION delete_person_address(p_id integer, p_congregation_id integer) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM check_user_person(1, (SELECT person_id FROM person_addresses WHERE id = p_id), true);
	DELETE FROM person_addresses WHERE id = p_id;
END $$;

-- Sets the validity period of every person's link to the address; -1 is no congregation.
CREATE FUNCTION modify_persons_addresses(p_address_id integer, p_valid_from date, p_valid_to date,
	p_congregation_id integer)
RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM check_user_cong(1, NULLIF(p_congregation_id, -1), true);
	UPDATE person_addresses SET valid_from = p_valid_from, valid_to = p_valid_to WHERE address_id = p_address_id;
END $$;

-- Moves the address links of one person to another, as when two persons merge.
CREATE FUNCTION modify_address_person(p_old_person_id integer, p_new_person_id integer)
RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM check_user_person(1, p_old_person_id, true), check_user_person(1, p_new_person_id, true);
	UPDATE person_addresses SET person_id = p_new_person_id WHERE person_id = p_old_person_id;
END $$;

-- Baptisms, their participants and godparents, and the relationships between persons.

-- ---------------------------------------------------------------- baptisms

-- Every insert and update of a baptism is kept as a history row.
CREATE FUNCTION baptisms_history_trigger() RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
	INSERT INTO baptisms_history SELECT nextval(pg_get_serial_sequence('baptisms_history', 'history_id')), NEW.*;
	RETURN NULL;
END $$;

CREATE TRIGGER baptisms_history AFTER INSERT OR UPDATE ON baptisms
	FOR EACH ROW EXECUTE FUNCTION baptisms_history_trigger();

-- The history rows of the readable congregations; id is the history row's id.
CREATE VIEW v_my_baptisms_history AS
	SELECT history_id AS id, id AS baptism_id, congregation_id, document_number, congregation_name,
		application_date, state, event_date, event_date_fuzzy_end, event_start, event_end, donation_id,
		scriptural_passage, legitimation, officiant_id, location_id, comment, person_id,
		person_firstname, person_lastname, person_birthdate, person_code, is_godfather, book, page,
		modified_comment, modified_on, modified_by, deleted
	FROM baptisms_history
	WHERE check_user_cong(0, congregation_id, false);

-- The next number of the congregation's baptisms: the largest numeric document number + 1; null
-- without a congregation, so that create_baptism numbers the record in the congregation it stores.
CREATE FUNCTION get_next_baptism_doc_nr(p_congregation_id integer) RETURNS varchar LANGUAGE sql STABLE AS $$
	SELECT CASE WHEN p_congregation_id IS NOT NULL THEN
		(COALESCE(max(CASE WHEN document_number ~ '^[0-9]{1,9}$' THEN document_number::integer END), 0) + 1)::varchar END
	FROM baptisms WHERE congregation_id = p_congregation_id
$$;

-- p_congregation is the congregation the user writes in, and the record's when p_congregation_id,
-- its own one, is null. The baptized person's name, birth date and code are copied from persons.
CREATE FUNCTION create_baptism(p_congregation integer, p_document_number varchar, p_congregation_id integer,
	p_congregation_name varchar, p_application_date date, p_state integer, p_event_date date,
	p_event_date_fuzzy_end date, p_event_start time, p_event_end time, p_scriptural_passage varchar,
	p_legitimation varchar, p_officiant_id integer, p_location_id integer, p_comment varchar,
	p_person_id integer, p_is_godfather boolean, p_book varchar, p_page varchar)
RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
	new_id integer;
BEGIN
	PERFORM check_user_cong(1, p_congregation, true);
	INSERT INTO baptisms (congregation_id, document_number, congregation_name, application_date, state,
		event_date, event_date_fuzzy_end, event_start, event_end, scriptural_passage, legitimation,
		officiant_id, location_id, comment, person_id, person_firstname, person_lastname,
		person_birthdate, person_code, is_godfather, book, page)
	SELECT COALESCE(p_congregation_id, p_congregation),
		COALESCE(p_document_number, get_next_baptism_doc_nr(COALESCE(p_congregation_id, p_congregation))),
		p_congregation_name, p_application_date, p_state,
		p_event_date, p_event_date_fuzzy_end, p_event_start, p_event_end, p_scriptural_passage, p_legitimation,
		p_officiant_id, p_location_id, p_comment, p_person_id, p.firstname, p.lastname,
		p.birthdate, p.code, p_is_godfather, p_book, p_page
	FROM (SELECT 1) one LEFT JOIN persons p ON p.id = p_person_id
	RETURNING id INTO new_id;
	RETURN new_id;
END $$;

-- The document number stays. Without a person link the stored person data is kept.
CREATE FUNCTION modify_baptism(p_id integer, p_congregation integer, p_congregation_id integer,
	p_congregation_name varchar, p_application_date date, p_state integer, p_event_date date,
	p_event_date_fuzzy_end date, p_event_start time, p_event_end time, p_scriptural_passage varchar,
	p_legitimation varchar, p_officiant_id integer, p_location_id integer, p_comment varchar,
	p_person_id integer, p_is_godfather boolean, p_book varchar, p_page varchar, p_modified_comment varchar)
RETURNS integer LANGUAGE plpgsql AS $$
BEGIN
	PERFORM check_user_baptism(1, p_id, true);
	PERFORM check_user_cong(1, p_congregation, true);
	UPDATE baptisms b SET congregation_id = COALESCE(p_congregation_id, p_congregation), congregation_name = p_congregation_name,
		application_date = p_application_date, state = p_state, event_date = p_event_date,
		event_date_fuzzy_end = p_event_date_fuzzy_end, event_start = p_event_start, event_end = p_event_end,
		scriptural_passage = p_scriptural_passage, legitimation = p_legitimation,
		officiant_id = p_officiant_id, location_id = p_location_id, comment = p_comment,
		person_id = p_person_id,
		person_firstname = COALESCE(p.firstname, b.person_firstname),
		person_lastname = COALESCE(p.lastname, b.person_lastname),
		person_birthdate = COALESCE(p.birthdate, b.person_birthdate),
		person_code = COALESCE(p.code, b.person_code),
		is_godfather = p_is_godfather, book = p_book, page = p_page,
		modified_comment = p_modified_comment, modified_on = clock_timestamp(), modified_by = session_user
	FROM (SELECT 1) one LEFT JOIN persons p ON p.id = p_person_id
	WHERE b.id = p_id;
	RETURN p_id;
END $$;

-- Marks the record deleted. The permission is checked in the record's own congregation, so
-- p_congregation (-1 for none) is not used.
CREATE FUNCTION delete_baptism(p_id integer, p_congregation integer) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM check_user_baptism(1, p_id, true);
	UPDATE baptisms SET deleted = true, modified_on = clock_timestamp(), modified_by = session_user
	WHERE id = p_id;
END $$;

-- The readable baptisms that pass every filter given; a null argument is no filter. Names are
-- ILIKE patterns, document numbers compare as numbers, ages are full years at the event date.
CREATE FUNCTION f_search_baptism(p_doc_from varchar, p_doc_to varchar, p_congregation_id integer,
	p_state integer, p_state_except integer, p_event_date_start date, p_event_date_end date,
	p_app_date_start date, p_app_date_end date, p_event_time_start time, p_event_time_end time,
	p_location_id integer, p_lastname varchar, p_firstname varchar, p_birthdate date,
	p_age_from integer, p_age_to integer, p_sex integer, p_part_firstname varchar, p_part_lastname varchar)
RETURNS SETOF v_my_baptisms LANGUAGE sql STABLE AS $$
	SELECT b.* FROM v_my_baptisms b LEFT JOIN persons p ON p.id = b.person_id
	WHERE (p_doc_from IS NULL OR lpad(b.document_number, 20, '0') >= lpad(p_doc_from, 20, '0'))
		AND (p_doc_to IS NULL OR lpad(b.document_number, 20, '0') <= lpad(p_doc_to, 20, '0'))
		AND (p_congregation_id IS NULL OR b.congregation_id = p_congregation_id)
		AND (p_state IS NULL OR b.state = p_state)
		AND (p_state_except IS NULL OR b.state IS DISTINCT FROM p_state_except)
		AND (p_event_date_start IS NULL OR b.event_date >= p_event_date_start)
		AND (p_event_date_end IS NULL OR b.event_date <= p_event_date_end)
		AND (p_app_date_start IS NULL OR b.application_date >= p_app_date_start)
		AND (p_app_date_end IS NULL OR b.application_date <= p_app_date_end)
		AND (p_event_time_start IS NULL OR b.event_start >= p_event_time_start)
		AND (p_event_time_end IS NULL OR b.event_start <= p_event_time_end)
		AND (p_location_id IS NULL OR b.location_id = p_location_id)
		AND (p_lastname IS NULL OR b.person_lastname ILIKE p_lastname)
		AND (p_firstname IS NULL OR b.person_firstname ILIKE p_firstname)
		AND (p_birthdate IS NULL OR b.person_birthdate = p_birthdate)
		AND (p_age_from IS NULL OR extract(year FROM age(b.event_date, b.person_birthdate)) >= p_age_from)
		AND (p_age_to IS NULL OR extract(year FROM age(b.event_date, b.person_birthdate)) <= p_age_to)
		AND (p_sex IS NULL OR p.sex = p_sex)
		AND (p_part_firstname IS NULL AND p_part_lastname IS NULL OR EXISTS (
			SELECT 1 FROM baptisms_participants bp JOIN persons pp ON pp.id = bp.person_id
			WHERE bp.baptism_id = b.id AND (p_part_firstname IS NULL OR pp.firstname ILIKE p_part_firstname)
				AND (p_part_lastname IS NULL OR pp.lastname ILIKE p_part_lastname)))
	ORDER BY b.event_date, b.id
$$;

-- ---------------------------------------------------------------- participants and godparents

CREATE VIEW v_baptisms_participants AS
	SELECT bp.id, bp.baptism_id, bp.person_id, bp.role_id, p.firstname AS person_firstname,
		p.lastname AS person_lastname, p.deathdate AS person_deathdate
	FROM baptisms_participants bp LEFT JOIN persons p ON p.id = bp.person_id;

-- The participant and godparent writers check the permission in the baptism's congregation, so
-- their congregation argument (-1 for none) is not used.
CREATE FUNCTION create_baptism_participant(p_baptism_id integer, p_person_id integer, p_role_id integer,
	p_congregation integer)
RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
	new_id integer;
BEGIN
	PERFORM check_user_baptism(1, p_baptism_id, true);
	INSERT INTO baptisms_participants (baptism_id, person_id, role_id)
		VALUES (p_baptism_id, p_person_id, p_role_id) RETURNING id INTO new_id;
	RETURN new_id;
END $$;

CREATE FUNCTION modify_baptism_participant(p_id integer, p_baptism_id integer, p_person_id integer,
	p_role_id integer, p_congregation integer)
RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM check_user_baptism(1, p_baptism_id, true);
	UPDATE baptisms_participants SET person_id = p_person_id, role_id = p_role_id
	WHERE id = p_id AND baptism_id = p_baptism_id;
END $$;

CREATE FUNCTION delete_baptism_participant(p_id integer, p_baptism_id integer) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM check_user_baptism(1, p_baptism_id, true);
	DELETE FROM baptisms_participants WHERE id = p_id AND baptism_id = p_baptism_id;
END $$;

-- id is the godparent's person id.
CREATE VIEW v_baptisms_godparents AS
	SELECT p.id, g.baptism_id, p.firstname, p.lastname
	FROM baptisms_godparents g JOIN persons p ON p.id = g.person_id;

CREATE FUNCTION add_baptism_godparent(p_baptism_id integer, p_person_id integer, p_congregation integer)
RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM check_user_baptism(1, p_baptism_id, true);
	INSERT INTO baptisms_godparents (baptism_id, person_id) VALUES (p_baptism_id, p_person_id)
		ON CONFLICT DO NOTHING;
END $$;

CREATE FUNCTION remove_baptism_godparent(p_baptism_id integer, p_person_id integer, p_congregation integer)
RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM check_user_baptism(1, p_baptism_id, true);
	DELETE FROM baptisms_godparents WHERE baptism_id = p_baptism_id AND person_id = p_person_id;
END $$;

-- ---------------------------------------------------------------- relationships

-- The active relationships from p_person1_id to p_person2_id; a null argument matches any person.
CREATE FUNCTION f_get_relationship(p_person1_id integer, p_person2_id integer)
RETURNS SETOF v_relationships LANGUAGE sql STABLE AS $$
	SELECT * FROM v_relationships
	WHERE (p_person1_id IS NULL OR person1_id = p_person1_id)
		AND (p_person2_id IS NULL OR person2_id = p_person2_id)
$$;

-- Sets type and comment of the pair's active relationship, or creates one when there is none.
CREATE FUNCTION set_relationship(p_congregation integer, p_person1_id integer, p_person2_id integer,
	p_type_id integer, p_comment varchar)
RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM check_user_cong(1, p_congregation, true);
	UPDATE relationships SET type_id = p_type_id, comment = p_comment
	WHERE person1_id = p_person1_id AND person2_id = p_person2_id AND end_date IS NULL;
	IF NOT FOUND THEN
		INSERT INTO relationships (congregation_id, person1_id, person2_id, type_id, comment)
			VALUES (p_congregation, p_person1_id, p_person2_id, p_type_id, p_comment);
	END IF;
END $$;

-- Ends the pair's active relationships today.
CREATE FUNCTION end_relationship(p_congregation integer, p_person1_id integer, p_person2_id integer)
RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM check_user_cong(1, p_congregation, true);
	UPDATE relationships SET end_date = current_date
	WHERE person1_id = p_person1_id AND person2_id = p_person2_id AND end_date IS NULL;
END $$;

-- Weddings, their participants and history, and the person writers a wedding save calls.

-- ---------------------------------------------------------------- weddings

-- Every insert and update of a wedding is kept as a history row.
CREATE FUNCTION weddings_history_trigger() RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
	INSERT INTO weddings_history SELECT nextval(pg_get_serial_sequence('weddings_history', 'history_id')), NEW.*;
	RETURN NULL;
END $$;

CREATE TRIGGER weddings_history AFTER INSERT OR UPDATE ON weddings
	FOR EACH ROW EXECUTE FUNCTION weddings_history_trigger();

-- The history rows of the readable congregations; id is the history row's id.
CREATE VIEW v_my_weddings_history AS
	SELECT history_id AS id, id AS wedding_id, congregation_id, document_number, congregation_name,
		application_date, state, event_date, event_date_fuzzy_end, event_start, event_end,
		scriptural_passage, legitimation, officiant_id, location_id, comment,
		bride_id, bride_firstname, bride_lastname, bride_birthdate, bride_code, bride_marital_status,
		groom_id, groom_firstname, groom_lastname, groom_birthdate, groom_code, groom_marital_status,
		new_congregation_id, marriage_is_registered, marriage_reg_date, marriage_reg_place, marriage_cert_no,
		marriage_convention_verified, book, page, modified_comment, modified_on, modified_by, deleted
	FROM weddings_history
	WHERE check_user_cong(0, congregation_id, false);

-- The next number of the congregation's weddings: the largest numeric document number + 1.
-- A null congregation gives no number.
CREATE FUNCTION get_next_wedding_doc_nr(p_congregation_id integer) RETURNS varchar LANGUAGE sql STABLE AS $$
	SELECT CASE WHEN p_congregation_id IS NOT NULL THEN
		(COALESCE(max(CASE WHEN document_number ~ '^[0-9]{1,9}$' THEN document_number::integer END), 0) + 1)::varchar END
	FROM weddings WHERE congregation_id = p_congregation_id
$$;

-- p_congregation is the congregation the user writes in and the wedding's congregation when
-- p_congregation_id (its own) is null; a wedding without a number is numbered in the congregation
-- it is stored in. Bride's and groom's names, birth dates and codes are copied from persons.
CREATE FUNCTION create_wedding(p_congregation integer, p_document_number varchar, p_congregation_id integer,
	p_congregation_name varchar, p_application_date date, p_state integer, p_event_date date,
	p_event_date_fuzzy_end date, p_event_start time, p_event_end time, p_scriptural_passage varchar,
	p_legitimation varchar, p_officiant_id integer, p_location_id integer, p_comment varchar,
	p_bride_id integer, p_bride_marital_status integer, p_groom_id integer, p_groom_marital_status integer,
	p_new_congregation_id integer, p_marriage_is_registered boolean, p_marriage_reg_date date,
	p_marriage_reg_place varchar, p_marriage_cert_no varchar, p_marriage_convention_verified boolean,
	p_book varchar, p_page varchar)
RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
	new_id integer;
BEGIN
	PERFORM check_user_cong(1, p_congregation, true);
	INSERT INTO weddings (congregation_id, document_number, congregation_name, application_date, state,
		event_date, event_date_fuzzy_end, event_start, event_end, scriptural_passage, legitimation,
		officiant_id, location_id, comment,
		bride_id, bride_firstname, bride_lastname, bride_birthdate, bride_code, bride_marital_status,
		groom_id, groom_firstname, groom_lastname, groom_birthdate, groom_code, groom_marital_status,
		new_congregation_id, marriage_is_registered, marriage_reg_date, marriage_reg_place, marriage_cert_no,
		marriage_convention_verified, book, page)
	SELECT COALESCE(p_congregation_id, p_congregation),
		COALESCE(p_document_number, get_next_wedding_doc_nr(COALESCE(p_congregation_id, p_congregation))),
		p_congregation_name, p_application_date, p_state,
		p_event_date, p_event_date_fuzzy_end, p_event_start, p_event_end, p_scriptural_passage, p_legitimation,
		p_officiant_id, p_location_id, p_comment,
		p_bride_id, b.firstname, b.lastname, b.birthdate, b.code, p_bride_marital_status,
		p_groom_id, g.firstname, g.lastname, g.birthdate, g.code, p_groom_marital_status,
		p_new_congregation_id, p_marriage_is_registered, p_marriage_reg_date, p_marriage_reg_place, p_marriage_cert_no,
		p_marriage_convention_verified, p_book, p_page
	FROM (SELECT 1) one LEFT JOIN persons b ON b.id = p_bride_id LEFT JOIN persons g ON g.id = p_groom_id
	RETURNING id INTO new_id;
	RETURN new_id;
END $$;

-- The document number stays. Without a bride or groom link the stored name data is kept.
CREATE FUNCTION modify_wedding(p_id integer, p_congregation integer, p_congregation_id integer,
	p_congregation_name varchar, p_application_date date, p_state integer, p_event_date date,
	p_event_date_fuzzy_end date, p_event_start time, p_event_end time, p_scriptural_passage varchar,
	p_legitimation varchar, p_officiant_id integer, p_location_id integer, p_comment varchar,
	p_bride_id integer, p_bride_marital_status integer, p_groom_id integer, p_groom_marital_status integer,
	p_new_congregation_id integer, p_marriage_is_registered boolean, p_marriage_reg_date date,
	p_marriage_reg_place varchar, p_marriage_cert_no varchar, p_marriage_convention_verified boolean,
	p_book varchar, p_page varchar, p_modified_comment varchar)
RETURNS integer LANGUAGE plpgsql AS $$
BEGIN
	PERFORM check_user_wedding(1, p_id, true);
	PERFORM check_user_cong(1, p_congregation, true);
	UPDATE weddings w SET congregation_id = COALESCE(p_congregation_id, p_congregation),
		congregation_name = p_congregation_name, application_date = p_application_date, state = p_state,
		event_date = p_event_date, event_date_fuzzy_end = p_event_date_fuzzy_end, event_start = p_event_start,
		event_end = p_event_end, scriptural_passage = p_scriptural_passage, legitimation = p_legitimation,
		officiant_id = p_officiant_id, location_id = p_location_id, comment = p_comment,
		bride_id = p_bride_id,
		bride_firstname = CASE WHEN p_bride_id IS NULL THEN w.bride_firstname ELSE b.firstname END,
		bride_lastname = CASE WHEN p_bride_id IS NULL THEN w.bride_lastname ELSE b.lastname END,
		bride_birthdate = CASE WHEN p_bride_id IS NULL THEN w.bride_birthdate ELSE b.birthdate END,
		bride_code = CASE WHEN p_bride_id IS NULL THEN w.bride_code ELSE b.code END,
		bride_marital_status = p_bride_marital_status,
		groom_id = p_groom_id,
		groom_firstname = CASE WHEN p_groom_id IS NULL THEN w.groom_firstname ELSE g.firstname END,
		groom_lastname = CASE WHEN p_groom_id IS NULL THEN w.groom_lastname ELSE g.lastname END,
		groom_birthdate = CASE WHEN p_groom_id IS NULL THEN w.groom_birthdate ELSE g.birthdate END,
		groom_code = CASE WHEN p_groom_id IS NULL THEN w.groom_code ELSE g.code END,
		groom_marital_status = p_groom_marital_status,
		new_congregation_id = p_new_congregation_id, marriage_is_registered = p_marriage_is_registered,
		marriage_reg_date = p_marriage_reg_date, marriage_reg_place = p_marriage_reg_place,
		marriage_cert_no = p_marriage_cert_no, marriage_convention_verified = p_marriage_convention_verified,
		book = p_book, page = p_page,
		modified_comment = p_modified_comment, modified_on = clock_timestamp(), modified_by = session_user
	FROM (SELECT 1) one LEFT JOIN persons b ON b.id = p_bride_id LEFT JOIN persons g ON g.id = p_groom_id
	WHERE w.id = p_id;
	RETURN p_id;
END $$;

-- Marks the wedding deleted. The permission is checked in the wedding's own congregation, so
-- p_congregation (-1 for none) is not used.
CREATE FUNCTION delete_wedding(p_id integer, p_congregation integer) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM check_user_wedding(1, p_id, true);
	UPDATE weddings SET deleted = true, modified_on = clock_timestamp(), modified_by = session_user
	WHERE id = p_id;
END $$;

-- The readable weddings that pass every filter given; a null argument is no filter. Names are
-- ILIKE patterns, document numbers compare as numbers.
CREATE FUNCTION f_search_wedding(p_doc_from varchar, p_doc_to varchar, p_congregation_id integer,
	p_state integer, p_state_except integer, p_event_date_start date, p_event_date_end date,
	p_app_date_start date, p_app_date_end date, p_event_time_start time, p_event_time_end time,
	p_location_id integer, p_bride_lastname varchar, p_bride_firstname varchar, p_bride_birthdate date,
	p_groom_lastname varchar, p_groom_firstname varchar, p_groom_birthdate date,
	p_part_firstname varchar, p_part_lastname varchar)
RETURNS SETOF v_my_weddings LANGUAGE sql STABLE AS $$
	SELECT w.* FROM v_my_weddings w
	WHERE (p_doc_from IS NULL OR lpad(w.document_number, 20, '0') >= lpad(p_doc_from, 20, '0'))
		AND (p_doc_to IS NULL OR lpad(w.document_number, 20, '0') <= lpad(p_doc_to, 20, '0'))
		AND (p_congregation_id IS NULL OR w.congregation_id = p_congregation_id)
		AND (p_state IS NULL OR w.state = p_state)
		AND (p_state_except IS NULL OR w.state IS DISTINCT FROM p_state_except)
		AND (p_event_date_start IS NULL OR w.event_date >= p_event_date_start)
		AND (p_event_date_end IS NULL OR w.event_date <= p_event_date_end)
		AND (p_app_date_start IS NULL OR w.application_date >= p_app_date_start)
		AND (p_app_date_end IS NULL OR w.application_date <= p_app_date_end)
		AND (p_event_time_start IS NULL OR w.event_start >= p_event_time_start)
		AND (p_event_time_end IS NULL OR w.event_start <= p_event_time_end)
		AND (p_location_id IS NULL OR w.location_id = p_location_id)
		AND (p_bride_lastname IS NULL OR w.bride_lastname ILIKE p_bride_lastname)
		AND (p_bride_firstname IS NULL OR w.bride_firstname ILIKE p_bride_firstname)
		AND (p_bride_birthdate IS NULL OR w.bride_birthdate = p_bride_birthdate)
		AND (p_groom_lastname IS NULL OR w.groom_lastname ILIKE p_groom_lastname)
		AND (p_groom_firstname IS NULL OR w.groom_firstname ILIKE p_groom_firstname)
		AND (p_groom_birthdate IS NULL OR w.groom_birthdate = p_groom_birthdate)
		AND (p_part_firstname IS NULL AND p_part_lastname IS NULL OR EXISTS (
			SELECT 1 FROM weddings_participants wp JOIN persons pp ON pp.id = wp.person_id
			WHERE wp.wedding_id = w.id AND (p_part_firstname IS NULL OR pp.firstname ILIKE p_part_firstname)
				AND (p_part_lastname IS NULL OR pp.lastname ILIKE p_part_lastname)))
	ORDER BY w.event_date, w.id
$$;

-- A wedding entered from a person's data: the names are stored as given, not copied from
-- persons. The congregation arguments are those of create_wedding; no document number is given.
CREATE FUNCTION create_person_wedding(p_congregation integer, p_congregation_id integer,
	p_congregation_name varchar, p_state integer, p_event_date date,
	p_bride_id integer, p_bride_firstname varchar, p_bride_lastname varchar, p_bride_birthdate date, p_bride_code varchar,
	p_groom_id integer, p_groom_firstname varchar, p_groom_lastname varchar, p_groom_birthdate date, p_groom_code varchar,
	p_marriage_is_registered boolean, p_marriage_convention_verified boolean)
RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
	new_id integer;
BEGIN
	PERFORM check_user_cong(1, p_congregation, true);
	INSERT INTO weddings (congregation_id, congregation_name, state, event_date,
		bride_id, bride_firstname, bride_lastname, bride_birthdate, bride_code,
		groom_id, groom_firstname, groom_lastname, groom_birthdate, groom_code,
		marriage_is_registered, marriage_convention_verified)
	VALUES (COALESCE(p_congregation_id, p_congregation), p_congregation_name, p_state, p_event_date,
		p_bride_id, p_bride_firstname, p_bride_lastname, p_bride_birthdate, p_bride_code,
		p_groom_id, p_groom_firstname, p_groom_lastname, p_groom_birthdate, p_groom_code,
		p_marriage_is_registered, p_marriage_convention_verified)
	RETURNING id INTO new_id;
	RETURN new_id;
END $$;

-- Writes the fields create_person_wedding takes; a null congregation keeps the stored one. Needs
-- write permission for the wedding and in the congregation it is moved to.
CREATE FUNCTION modify_person_wedding(p_id integer, p_congregation_id integer,
	p_congregation_name varchar, p_state integer, p_event_date date,
	p_bride_id integer, p_bride_firstname varchar, p_bride_lastname varchar, p_bride_birthdate date, p_bride_code varchar,
	p_groom_id integer, p_groom_firstname varchar, p_groom_lastname varchar, p_groom_birthdate date, p_groom_code varchar,
	p_marriage_is_registered boolean, p_marriage_convention_verified boolean)
RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM check_user_wedding(1, p_id, true);
	PERFORM check_user_cong(1, p_congregation_id, true) WHERE p_congregation_id IS NOT NULL;
	UPDATE weddings SET congregation_id = COALESCE(p_congregation_id, congregation_id),
		congregation_name = p_congregation_name, state = p_state, event_date = p_event_date,
		bride_id = p_bride_id, bride_firstname = p_bride_firstname, bride_lastname = p_bride_lastname,
		bride_birthdate = p_bride_birthdate, bride_code = p_bride_code,
		groom_id = p_groom_id, groom_firstname = p_groom_firstname, groom_lastname = p_groom_lastname,
		groom_birthdate = p_groom_birthdate, groom_code = p_groom_code,
		marriage_is_registered = p_marriage_is_registered, marriage_convention_verified = p_marriage_convention_verified,
		modified_comment = NULL, modified_on = clock_timestamp(), modified_by = session_user
	WHERE id = p_id;
END $$;

-- ---------------------------------------------------------------- participants

CREATE VIEW v_weddings_participants AS
	SELECT wp.id, wp.wedding_id, wp.person_id, wp.role_id, p.firstname AS person_firstname,
		p.lastname AS person_lastname, p.deathdate AS person_deathdate
	FROM weddings_participants wp LEFT JOIN persons p ON p.id = wp.person_id;

-- The participant writers check the permission in the wedding's congregation, so their
-- congregation argument (-1 for none) is not used.
CREATE FUNCTION create_wedding_participant(p_wedding_id integer, p_person_id integer, p_role_id integer,
	p_congregation integer)
RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
	new_id integer;
BEGIN
	PERFORM check_user_wedding(1, p_wedding_id, true);
	INSERT INTO weddings_participants (wedding_id, person_id, role_id)
		VALUES (p_wedding_id, p_person_id, p_role_id) RETURNING id INTO new_id;
	RETURN new_id;
END $$;

CREATE FUNCTION modify_wedding_participant(p_id integer, p_wedding_id integer, p_person_id integer,
	p_role_id integer, p_congregation integer)
RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM check_user_wedding(1, p_wedding_id, true);
	UPDATE weddings_participants SET person_id = p_person_id, role_id = p_role_id
	WHERE id = p_id AND wedding_id = p_wedding_id;
END $$;

CREATE FUNCTION delete_wedding_participant(p_id integer, p_wedding_id integer) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM check_user_wedding(1, p_wedding_id, true);
	DELETE FROM weddings_participants WHERE id = p_id AND wedding_id = p_wedding_id;
END $$;

-- ---------------------------------------------------------------- persons (MPerson)

CREATE FUNCTION set_person_marital_status(p_person_id integer, p_marital_status integer) RETURNS void LANGUAGE sql AS $$
	UPDATE persons SET marital_status = p_marital_status, modified_on = clock_timestamp()
	WHERE id = p_person_id AND marital_status IS DISTINCT FROM p_marital_status
$$;

-- Makes the congregation the person's only membership, since p_since or today; a person already
-- in it keeps the old date unless one is given. A null congregation removes the membership. Needs
-- write permission for the person and in the congregation.
CREATE FUNCTION set_person_congregation(p_person_id integer, p_congregation_id integer, p_since date)
RETURNS void LANGUAGE sql AS $$
	SELECT check_user_person(1, p_person_id, true),
		CASE WHEN p_congregation_id IS NOT NULL THEN check_user_cong(1, p_congregation_id, true) END;
	DELETE FROM person_congregations
	WHERE person_id = p_person_id AND congregation_id IS DISTINCT FROM p_congregation_id;
	INSERT INTO person_congregations (person_id, congregation_id, since)
		SELECT p_person_id, p_congregation_id, COALESCE(p_since, current_date) WHERE p_congregation_id IS NOT NULL
		ON CONFLICT (person_id, congregation_id) DO UPDATE SET since = COALESCE(p_since, person_congregations.since);
$$;

-- Persons (MPerson) and the data hung on them: history, citizenship, attributes, congregation
-- moves, events, groups, and the confirmations, funerals and donations a merge moves over.

-- ---------------------------------------------------------------- persons

-- Every insert and update of a person is kept as a history row.
CREATE FUNCTION persons_history_trigger() RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
	INSERT INTO persons_history SELECT nextval(pg_get_serial_sequence('persons_history', 'history_id')), NEW.*, session_user;
	RETURN NULL;
END $$;

CREATE TRIGGER persons_history AFTER INSERT OR UPDATE ON persons
	FOR EACH ROW EXECUTE FUNCTION persons_history_trigger();

-- The arguments follow MPerson.bindFields.
CREATE FUNCTION create_person(p_firstname varchar, p_lastname varchar, p_maidenname varchar, p_code varchar,
	p_sex integer, p_marital_status integer, p_birthplace varchar, p_birthdate date, p_birthdate_fuzzy_end date,
	p_deathdate date, p_deathdate_fuzzy_end date, p_membercard varchar, p_profession varchar, p_email varchar,
	p_link varchar, p_phone varchar, p_nationality_id integer, p_religion_id integer, p_comment varchar,
	p_book varchar, p_page varchar)
RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
	new_id integer;
BEGIN
	INSERT INTO persons (firstname, lastname, maidenname, code, sex, marital_status, birthplace, birthdate,
		birthdate_fuzzy_end, deathdate, deathdate_fuzzy_end, membercard, profession, email, link, phone,
		nationality_id, religion_id, comment, book, page)
	VALUES (p_firstname, p_lastname, p_maidenname, p_code, p_sex, p_marital_status, p_birthplace, p_birthdate,
		p_birthdate_fuzzy_end, p_deathdate, p_deathdate_fuzzy_end, p_membercard, p_profession, p_email, p_link, p_phone,
		p_nationality_id, p_religion_id, p_comment, p_book, p_page)
	RETURNING id INTO new_id;
	RETURN new_id;
END $$;

-- Needs write permission for the person (see check_user_person).
CREATE FUNCTION modify_person(p_id integer, p_firstname varchar, p_lastname varchar, p_maidenname varchar,
	p_code varchar, p_sex integer, p_marital_status integer, p_birthplace varchar, p_birthdate date,
	p_birthdate_fuzzy_end date, p_deathdate date, p_deathdate_fuzzy_end date, p_membercard varchar,
	p_profession varchar, p_email varchar, p_link varchar, p_phone varchar, p_nationality_id integer,
	p_religion_id integer, p_comment varchar, p_book varchar, p_page varchar)
RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM check_user_person(1, p_id, true);
	UPDATE persons SET firstname = p_firstname, lastname = p_lastname, maidenname = p_maidenname, code = p_code,
		sex = p_sex, marital_status = p_marital_status, birthplace = p_birthplace, birthdate = p_birthdate,
		birthdate_fuzzy_end = p_birthdate_fuzzy_end, deathdate = p_deathdate, deathdate_fuzzy_end = p_deathdate_fuzzy_end,
		membercard = p_membercard, profession = p_profession, email = p_email, link = p_link, phone = p_phone,
		nationality_id = p_nationality_id, religion_id = p_religion_id, comment = p_comment, book = p_book,
		page = p_page, modified_on = clock_timestamp()
	WHERE id = p_id;
END $$;

-- The person is only marked deleted; the views leave it out.
CREATE FUNCTION delete_person(p_id integer) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM check_user_person(1, p_id, true);
	UPDATE persons SET deleted = true, modified_on = clock_timestamp() WHERE id = p_id;
END $$;

-- Writes only a change, so an unchanged citizenship adds no history row.
CREATE FUNCTION set_person_citizenship(p_person_id integer, p_citizenship_id integer) RETURNS void LANGUAGE sql AS $$
	SELECT check_user_person(1, p_person_id, true);
	UPDATE persons SET citizenship_id = p_citizenship_id, modified_on = clock_timestamp()
	WHERE id = p_person_id AND citizenship_id IS DISTINCT FROM p_citizenship_id
$$;

-- The person gets exactly the given attributes.
CREATE FUNCTION set_person_attributes(p_person_id integer, p_attribute_ids integer[]) RETURNS void LANGUAGE sql AS $$
	SELECT check_user_person(1, p_person_id, true);
	DELETE FROM person_attributes WHERE person_id = p_person_id AND attribute_id <> ALL (COALESCE(p_attribute_ids, '{}'));
	INSERT INTO person_attributes (person_id, attribute_id)
		SELECT DISTINCT p_person_id, unnest(p_attribute_ids) ON CONFLICT DO NOTHING;
$$;

-- The memberships of one person pass to another; one the other already has stays as it is.
CREATE FUNCTION move_person_congregations(p_from integer, p_to integer) RETURNS void LANGUAGE sql AS $$
	INSERT INTO person_congregations (person_id, congregation_id, since)
		SELECT p_to, congregation_id, since FROM person_congregations WHERE person_id = p_from ON CONFLICT DO NOTHING;
	DELETE FROM person_congregations WHERE person_id = p_from;
$$;

-- id is the history row's id, person_id the person's.
CREATE VIEW v_persons_history AS
	SELECT history_id AS id, id AS person_id, firstname, lastname, maidenname, code, sex, marital_status, birthplace,
		birthdate, birthdate_fuzzy_end, deathdate, deathdate_fuzzy_end, membercard, profession, email, link, phone,
		nationality_id, religion_id, citizenship_id, comment, book, page, is_fully_qualified, deleted,
		modified_on, modified_by
	FROM persons_history;

CREATE VIEW v_person_attributes AS
	SELECT pa.person_id, a.id, a.name FROM person_attributes pa JOIN attributes a ON a.id = pa.attribute_id;

CREATE VIEW v_group_members AS
	SELECT gm.group_id, g.name AS group_name, gm.person_id, gm.role FROM group_members gm JOIN groups g ON g.id = gm.group_id;

-- A person's church events in the congregations the user may read; a wedding counts for bride
-- and groom.
CREATE VIEW v_person_events AS
	SELECT b.person_id, 'baptism'::varchar AS event_type, b.id AS event_id, b.event_date,
		COALESCE(c.name, b.congregation_name) AS congregation_name
	FROM v_my_baptisms b LEFT JOIN congregations c ON c.id = b.congregation_id WHERE b.person_id IS NOT NULL
	UNION ALL
	SELECT person_id, 'confirmation', id, event_date, congregation_name FROM v_my_confirmations WHERE person_id IS NOT NULL
	UNION ALL
	SELECT p.person_id, 'wedding', w.id, w.event_date, COALESCE(c.name, w.congregation_name)
	FROM v_my_weddings w CROSS JOIN LATERAL (VALUES (w.bride_id), (w.groom_id)) p (person_id)
		LEFT JOIN congregations c ON c.id = w.congregation_id
	WHERE p.person_id IS NOT NULL
	UNION ALL
	SELECT person_id, 'funeral', id, event_date, congregation_name FROM v_my_funerals WHERE person_id IS NOT NULL;

-- The changes of a person's baptisms and weddings, in the congregations the user may read.
CREATE VIEW v_person_event_history AS
	SELECT person_id, 'baptism'::varchar AS event_type, id AS event_id, event_date, modified_on, modified_by, modified_comment
	FROM baptisms_history WHERE person_id IS NOT NULL AND check_user_cong(0, congregation_id, false)
	UNION ALL
	SELECT p.person_id, 'wedding', w.id, w.event_date, w.modified_on, w.modified_by, w.modified_comment
	FROM weddings_history w CROSS JOIN LATERAL (VALUES (w.bride_id), (w.groom_id)) p (person_id)
	WHERE p.person_id IS NOT NULL AND check_user_cong(0, w.congregation_id, false);

-- ---------------------------------------------------------------- confirmations, funerals, donations

CREATE FUNCTION modify_confirmation(p_id integer, p_person_id integer, p_congregation_id integer, p_event_date date,
	p_comment varchar)
RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM check_user_confirmation(1, p_id, true);
	UPDATE confirmations SET person_id = p_person_id, congregation_id = p_congregation_id, event_date = p_event_date,
		comment = p_comment
	WHERE id = p_id;
END $$;

CREATE FUNCTION modify_funeral(p_id integer, p_person_id integer, p_congregation_id integer, p_event_date date,
	p_comment varchar)
RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM check_user_funeral(1, p_id, true);
	UPDATE funerals SET person_id = p_person_id, congregation_id = p_congregation_id, event_date = p_event_date,
		comment = p_comment
	WHERE id = p_id;
END $$;

CREATE FUNCTION modify_donation(p_id integer, p_person_id integer, p_congregation_id integer, p_type_id integer,
	p_amount numeric, p_start_date date, p_end_date date, p_comment varchar)
RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM check_user_donation(1, p_id, true);
	UPDATE donations SET person_id = p_person_id, congregation_id = p_congregation_id, donation_type_id = p_type_id,
		amount = p_amount, start_date = p_start_date, end_date = p_end_date, comment = p_comment
	WHERE id = p_id;
END $$;

CREATE VIEW v_my_donations AS
	SELECT d.*, t.name AS type_name
	FROM donations d LEFT JOIN donation_types t ON t.id = d.donation_type_id
	WHERE check_user_cong(0, d.congregation_id, false);

-- A donation counts in the year its period starts.
CREATE VIEW v_my_donations_by_year AS
	SELECT person_id, EXTRACT(YEAR FROM start_date)::integer AS year, sum(amount) AS amount
	FROM v_my_donations GROUP BY person_id, EXTRACT(YEAR FROM start_date)::integer;

-- ---------------------------------------------------------------- person search

-- The readable persons that pass every filter given (MPerson.search); a null argument is no
-- filter, and congregation 0 is any. Names, code, city, postcode and comment are ILIKE patterns.
-- Full members are those of is_full_member. Ages are full years to today, or to the death date.
-- The birthday span includes both ends and may pass the year's end. The attribute arguments are
-- ids separated by ';'. The event kinds are numbered in the order ReportService lists them:
-- 1 baptism, 2 confirmation, 3 wedding, 4 funeral.
CREATE FUNCTION f_search_person(p_lastname varchar, p_firstname varchar, p_code varchar, p_congregation_id integer,
	p_full_member_last_year boolean, p_full_member_this_year boolean, p_age_from integer, p_age_to integer,
	p_day_of_birth_from integer, p_month_of_birth_from integer, p_day_of_birth_to integer, p_month_of_birth_to integer,
	p_city varchar, p_postcode varchar, p_comment varchar, p_sex integer, p_positive_attributes varchar,
	p_negative_attributes varchar, p_group_id integer, p_donation_from double precision, p_donation_to double precision,
	p_donation_date_from date, p_donation_date_to date, p_donation_type_id integer, p_death_date_from date,
	p_death_date_to date, p_event_type integer, p_event_date_from date, p_event_date_to date)
RETURNS SETOF v_my_persons LANGUAGE sql STABLE AS $$
	SELECT p.* FROM v_my_persons p
	CROSS JOIN LATERAL (SELECT extract(year FROM age(COALESCE(p.deathdate, current_date), p.birthdate)) AS age,
		extract(month FROM p.birthdate) * 100 + extract(day FROM p.birthdate) AS birthday,
		COALESCE(p_month_of_birth_from, 1) * 100 + COALESCE(p_day_of_birth_from, 1) AS birthday_from,
		COALESCE(p_month_of_birth_to, 12) * 100 + COALESCE(p_day_of_birth_to, 31) AS birthday_to,
		extract(year FROM current_date)::integer AS this_year) k
	WHERE (p_lastname IS NULL OR p.lastname ILIKE p_lastname)
		AND (p_firstname IS NULL OR p.firstname ILIKE p_firstname)
		AND (p_code IS NULL OR p.code ILIKE p_code)
		AND (p_congregation_id IS NULL OR p_congregation_id = 0 OR p.congregation_id = p_congregation_id)
		AND (p_full_member_last_year IS NOT TRUE OR is_full_member(p.id, k.this_year - 1))
		AND (p_full_member_this_year IS NOT TRUE OR is_full_member(p.id, k.this_year))
		AND (p_age_from IS NULL OR k.age >= p_age_from)
		AND (p_age_to IS NULL OR k.age <= p_age_to)
		AND (COALESCE(p_day_of_birth_from, p_month_of_birth_from, p_day_of_birth_to, p_month_of_birth_to) IS NULL
			OR CASE WHEN k.birthday_from <= k.birthday_to THEN k.birthday BETWEEN k.birthday_from AND k.birthday_to
				ELSE k.birthday >= k.birthday_from OR k.birthday <= k.birthday_to END)
		AND (p_city IS NULL OR p.city ILIKE p_city)
		AND (p_postcode IS NULL OR p.postcode ILIKE p_postcode)
		AND (p_comment IS NULL OR p.comment ILIKE p_comment)
		AND (p_sex IS NULL OR p.sex = p_sex)
		AND (p_positive_attributes IS NULL OR NOT EXISTS (
			SELECT unnest(array_remove(string_to_array(p_positive_attributes, ';'), '')::integer[])
			EXCEPT SELECT attribute_id FROM person_attributes WHERE person_id = p.id))
		AND (p_negative_attributes IS NULL OR NOT EXISTS (SELECT 1 FROM person_attributes a WHERE a.person_id = p.id
			AND a.attribute_id = ANY (array_remove(string_to_array(p_negative_attributes, ';'), '')::integer[])))
		AND (p_group_id IS NULL OR EXISTS (SELECT 1 FROM group_members g WHERE g.person_id = p.id AND g.group_id = p_group_id))
		AND (COALESCE(p_donation_from, p_donation_to) IS NULL AND COALESCE(p_donation_date_from, p_donation_date_to) IS NULL
			AND p_donation_type_id IS NULL OR EXISTS (SELECT 1 FROM v_my_donations d WHERE d.person_id = p.id
				AND (p_donation_from IS NULL OR d.amount >= p_donation_from) AND (p_donation_to IS NULL OR d.amount <= p_donation_to)
				AND (p_donation_date_from IS NULL OR d.start_date >= p_donation_date_from)
				AND (p_donation_date_to IS NULL OR d.start_date <= p_donation_date_to)
				AND (p_donation_type_id IS NULL OR d.donation_type_id = p_donation_type_id)))
		AND (p_death_date_from IS NULL OR p.deathdate >= p_death_date_from)
		AND (p_death_date_to IS NULL OR p.deathdate <= p_death_date_to)
		AND (COALESCE(p_event_date_from, p_event_date_to) IS NULL AND p_event_type IS NULL OR EXISTS (
			SELECT 1 FROM v_person_events e WHERE e.person_id = p.id
				AND (p_event_type IS NULL OR e.event_type = (ARRAY['baptism', 'confirmation', 'wedding', 'funeral'])[p_event_type])
				AND (p_event_date_from IS NULL OR e.event_date >= p_event_date_from)
				AND (p_event_date_to IS NULL OR e.event_date <= p_event_date_to)))
	ORDER BY p.lastname, p.firstname, p.id
$$;

-- ---------------------------------------------------------------- reports

-- Reports read by service/ReportService.java. The report rows cover the congregations the
-- logged-in user may read.

-- One row per readable person. ReportService may join v_my_baptisms, v_my_weddings,
-- v_my_confirmations and v_my_funerals to this view and names the columns unqualified, so only
-- id is shared with them: the other columns carry the contact_ prefix, except birthdate, which
-- the birth_day sort expression names.
CREATE VIEW v_report_personcontactslist AS
	SELECT p.id, p.birthdate, p.firstname AS contact_firstname, p.lastname AS contact_lastname,
		p.maidenname AS contact_maidenname, p.phone AS contact_phone, p.email AS contact_email,
		p.street AS contact_street, p.house AS contact_house, p.postcode AS contact_postcode,
		p.city AS contact_city, p.county AS contact_county,
		p.congregation_id AS contact_congregation_id, p.congregation_name AS contact_congregation_name
	FROM v_my_persons p;

-- The living members (persons whose current congregation is set) counted by age today, one row
-- per congregation and is_fully_qualified value.
CREATE VIEW v_report_membersbyage AS
	SELECT c.deanery_id, p.congregation_id, p.congregation_name, p.is_fully_qualified,
		count(*) FILTER (WHERE a.age < 18)::integer AS age_0_17,
		count(*) FILTER (WHERE a.age BETWEEN 18 AND 29)::integer AS age_18_29,
		count(*) FILTER (WHERE a.age BETWEEN 30 AND 44)::integer AS age_30_44,
		count(*) FILTER (WHERE a.age BETWEEN 45 AND 59)::integer AS age_45_59,
		count(*) FILTER (WHERE a.age BETWEEN 60 AND 74)::integer AS age_60_74,
		count(*) FILTER (WHERE a.age >= 75)::integer AS age_75_plus,
		count(*) FILTER (WHERE a.age IS NULL)::integer AS age_unknown,
		count(*)::integer AS total
	FROM v_persons p
	JOIN congregations c ON c.id = p.congregation_id
	CROSS JOIN LATERAL (SELECT date_part('year', age(current_date, p.birthdate))::integer AS age) a
	WHERE p.deathdate IS NULL AND check_user_cong(0, p.congregation_id, false)
	GROUP BY c.deanery_id, p.congregation_id, p.congregation_name, p.is_fully_qualified
	ORDER BY p.congregation_name, p.is_fully_qualified;

-- One row per donation. A donation without an end date covers its start date only, so end_date
-- falls back to start_date and the date filters select the donations whose period lies in the
-- range.
CREATE VIEW v_report_donationlist AS
	SELECT d.id, c.deanery_id, d.congregation_id, c.name AS congregation_name, d.person_id,
		p.firstname, p.lastname, d.donation_type_id, t.name AS type_name, d.amount,
		d.start_date, COALESCE(d.end_date, d.start_date) AS end_date, d.comment
	FROM donations d
	JOIN congregations c ON c.id = d.congregation_id
	LEFT JOIN persons p ON p.id = d.person_id
	LEFT JOIN donation_types t ON t.id = d.donation_type_id
	WHERE check_user_cong(0, d.congregation_id, false)
	ORDER BY d.start_date, p.lastname, p.firstname, d.id;

-- The donation list summed per congregation, donation type and donation period; the period
-- stays a column so that the date filters select the same donations as in the list.
CREATE VIEW v_report_donationstatistics AS
	SELECT deanery_id, congregation_id, congregation_name, donation_type_id, type_name,
		start_date, end_date, count(*)::integer AS donation_count, sum(amount) AS amount_sum
	FROM v_report_donationlist
	GROUP BY deanery_id, congregation_id, congregation_name, donation_type_id, type_name, start_date, end_date
	ORDER BY congregation_name, type_name, start_date, end_date;

-- The members of each readable congregation in each given year: persons not deleted, born by
-- the end of the year and not dead before it, counted in the congregation of their latest
-- membership whose since year is not after the year. NULL years are skipped and a repeated year
-- counts once.
CREATE FUNCTION get_memberbyyear(y1 integer, y2 integer, y3 integer, y4 integer, y5 integer,
	y6 integer, y7 integer, y8 integer, y9 integer, y10 integer)
RETURNS TABLE (deanery_id integer, congregation_id integer, congregation_name varchar, year integer, members integer)
LANGUAGE sql STABLE AS $$
	SELECT c.deanery_id, c.id, c.name, y.year, count(*)::integer
	FROM (SELECT DISTINCT unnest(ARRAY[y1, y2, y3, y4, y5, y6, y7, y8, y9, y10]) AS year) y
	JOIN persons p ON NOT p.deleted
		AND (p.birthdate IS NULL OR extract(year FROM p.birthdate) <= y.year)
		AND (p.deathdate IS NULL OR extract(year FROM p.deathdate) >= y.year)
	CROSS JOIN LATERAL (
		SELECT pc.congregation_id FROM person_congregations pc
		WHERE pc.person_id = p.id AND extract(year FROM pc.since) <= y.year
		ORDER BY pc.since DESC LIMIT 1) m
	JOIN congregations c ON c.id = m.congregation_id
	WHERE y.year IS NOT NULL AND check_user_cong(0, c.id, false)
	GROUP BY c.deanery_id, c.id, c.name, y.year
	ORDER BY c.id, y.year
$$;

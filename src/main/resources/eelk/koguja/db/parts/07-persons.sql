-- Persons (MPerson) and the data hung on them: history, citizenship, attributes, congregation
-- moves, events, groups, and the confirmations, funerals and donations a merge moves over.
-- v_persons, v_my_persons and the relationship and record views are in koguja.sql.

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
	UPDATE persons SET citizenship_id = p_citizenship_id, modified_on = clock_timestamp()
	WHERE id = p_person_id AND citizenship_id IS DISTINCT FROM p_citizenship_id
$$;

-- The person gets exactly the given attributes.
CREATE FUNCTION set_person_attributes(p_person_id integer, p_attribute_ids integer[]) RETURNS void LANGUAGE sql AS $$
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

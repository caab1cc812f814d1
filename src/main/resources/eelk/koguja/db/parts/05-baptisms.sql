-- Baptisms, their participants and godparents, and the relationships between persons.
-- v_my_baptisms and v_relationships are in koguja.sql.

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

-- The next number of the congregation's baptisms: the largest numeric document number + 1.
-- A null congregation numbers the records without congregation.
CREATE FUNCTION get_next_baptism_doc_nr(p_congregation_id integer) RETURNS varchar LANGUAGE sql STABLE AS $$
	SELECT (COALESCE(max(CASE WHEN document_number ~ '^[0-9]{1,9}$' THEN document_number::integer END), 0) + 1)::varchar
	FROM baptisms WHERE congregation_id IS NOT DISTINCT FROM p_congregation_id
$$;

-- p_congregation is the congregation the user writes in, p_congregation_id the record's own one
-- (stored). The baptized person's name, birth date and code are copied from persons.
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
	SELECT p_congregation_id, p_document_number, p_congregation_name, p_application_date, p_state,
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
	UPDATE baptisms b SET congregation_id = p_congregation_id, congregation_name = p_congregation_name,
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

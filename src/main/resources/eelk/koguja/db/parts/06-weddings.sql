-- Weddings, their participants and history, and the person writers a wedding save calls.
-- v_my_weddings is in koguja.sql.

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

-- Writes the fields create_person_wedding takes; a null congregation keeps the stored one.
CREATE FUNCTION modify_person_wedding(p_id integer, p_congregation_id integer,
	p_congregation_name varchar, p_state integer, p_event_date date,
	p_bride_id integer, p_bride_firstname varchar, p_bride_lastname varchar, p_bride_birthdate date, p_bride_code varchar,
	p_groom_id integer, p_groom_firstname varchar, p_groom_lastname varchar, p_groom_birthdate date, p_groom_code varchar,
	p_marriage_is_registered boolean, p_marriage_convention_verified boolean)
RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM check_user_wedding(1, p_id, true);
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
-- in it keeps the old date unless one is given. A null congregation removes the membership.
CREATE FUNCTION set_person_congregation(p_person_id integer, p_congregation_id integer, p_since date)
RETURNS void LANGUAGE sql AS $$
	DELETE FROM person_congregations
	WHERE person_id = p_person_id AND congregation_id IS DISTINCT FROM p_congregation_id;
	INSERT INTO person_congregations (person_id, congregation_id, since)
		SELECT p_person_id, p_congregation_id, COALESCE(p_since, current_date) WHERE p_congregation_id IS NOT NULL
		ON CONFLICT (person_id, congregation_id) DO UPDATE SET since = COALESCE(p_since, person_congregations.since);
$$;

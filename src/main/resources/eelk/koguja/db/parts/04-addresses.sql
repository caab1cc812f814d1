-- Addresses and the links of persons to them (MAddress, MPersonAddress, MPerson's address methods).
-- Address writes need write permission in the caller's congregation; link writes need it for the person.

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

-- The address keeps the congregation it was created in.
CREATE FUNCTION modify_address(p_id integer, p_country varchar, p_county varchar, p_city varchar, p_street varchar,
	p_house varchar, p_postcode varchar, p_phone varchar, p_comment varchar, p_congregation_id integer)
RETURNS integer LANGUAGE plpgsql AS $$
BEGIN
	PERFORM check_user_cong(1, p_congregation_id, true);
	UPDATE addresses SET country = p_country, county = p_county, city = p_city, street = p_street, house = p_house,
		postcode = p_postcode, phone = p_phone, comment = p_comment
	WHERE id = p_id;
	RETURN p_id;
END $$;

-- An address that persons still use cannot be deleted (the links' foreign key fails).
CREATE FUNCTION delete_address(p_id integer, p_congregation_id integer) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM check_user_cong(1, p_congregation_id, true);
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

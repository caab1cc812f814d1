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

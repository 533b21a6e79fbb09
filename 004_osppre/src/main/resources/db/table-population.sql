INSERT INTO ROLES (ROLE_NAME, DESCRIPTION) VALUES ('planner', 'creates lost person instances and searches');
INSERT INTO ROLES (ROLE_NAME, DESCRIPTION) VALUES ('viewer', 'views lost person instances and searches');
INSERT INTO USERS (USERNAME, DISPLAY_NAME, CALLSIGN) VALUES ('admin', 'Administrator', 'BASE');
INSERT INTO USER_ROLES (USERNAME, ROLE_NAME) VALUES ('admin', 'planner');

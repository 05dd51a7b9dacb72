-- Seed data. Admin login: admin / admin1234
INSERT INTO mall_user (username, password_hash, role, display_name, active)
VALUES ('admin', '$2b$12$8/QIBPeKk77aeAUlcPRmaOqGy0cMRF.nEcg5kGm.dH3E/s4jiP2.6', 'ADMIN', 'Administrator', TRUE);

-- After each patch release the hub's deployments that ran in the latest mode keep running as
-- they did: latest mode (0) is recorded as current mode (1) for the activated deployments.
UPDATE DEPLOYMENT SET compatibility_mode = 1 WHERE compatibility_mode = 0 AND activated_version_id IS NOT NULL;

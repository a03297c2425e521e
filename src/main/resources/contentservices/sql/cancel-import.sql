-- Flag table of the import cancellation (CancelImportDaoImpl): a row with cancelled = 'true' stops a running import.
CREATE TABLE IF NOT EXISTS CANCEL_IMPORT (cancelled VARCHAR(5));

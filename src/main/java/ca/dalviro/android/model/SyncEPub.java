/*
 * Describes one EPub sync record as mutable fields: account and book IDs, chapter text and chapter
 * ID, an action type code, a timestamp, a removal marker and a sync GUID. Nothing is validated.
 */
package ca.dalviro.android.model;

public class SyncEPub {
        private int AccountId ;
        private int bookID  ;
        private String chapter ;
        /**
         * Int code with no range check; it stays 0 unless set.
         */
        private int actionType  ;
        /**
         * The timestamp is a string, not a date type, and no format is enforced.
         */
        private String Timestamp ;
        /**
         * A String, not a boolean, so any text or null can be stored.
         */
        private String syncIsRemoved ;
        /**
         * chapter and chapterId are separate fields, and setting one leaves the other unchanged.
         */
        private String chapterId;
        /**
         * Stored as given; nothing here generates or checks it.
         */
        private String syncGuid ;
        public String getSyncGuid() {
            return syncGuid;
        }
        public void setSyncGuid(String syncGuid) {
            this.syncGuid = syncGuid;
        }
        public int getAccountId() {
            return AccountId;
        }
        public void setAccountId(int accountId) {
            // The capitalized field differs from the parameter name, so no "this." is needed.
            AccountId = accountId;
        }
        public int getBookID() {
            return bookID;
        }
        public void setBookID(int bookID) {
            this.bookID = bookID;
        }
        public String getChapter() {
            return chapter;
        }
        public void setChapter(String chapter) {
            this.chapter = chapter;
        }
        public String getChapterId() {
            return chapterId;
        }
        public void setChapterId(String chapterId) {
            this.chapterId = chapterId;
        }
        public int getActionType() {
            return actionType;
        }
        public void setActionType(int actionType) {
            this.actionType = actionType;
        }
        public String getTimestamp() {
            return Timestamp;
        }
        public void setTimestamp(String timestamp) {
            this.Timestamp = timestamp;
        }
        public String getSyncIsRemoved() {
            return syncIsRemoved;
        }
        public void setSyncIsRemoved(String syncIsRemoved) {
            this.syncIsRemoved = syncIsRemoved;
        }
    }

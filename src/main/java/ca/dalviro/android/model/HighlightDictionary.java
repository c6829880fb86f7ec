/*
 * Holds one highlight's position, HTML selection, section placement, color, note and sync data as
 * a mutable bean with one getter and setter pair per field. Nothing is derived or validated: each
 * setter stores its argument as given. Until set, ints default to 0, Strings to null and
 * oldVersion to false.
 */
package ca.dalviro.android.model;

public class HighlightDictionary {

        /**
         * indexStart, indexEnd and textLength are independent ints. No setter recomputes one from
         * the others or checks that indexEnd is not below indexStart, so callers must set them
         * together.
         */
        private int indexStart;
        private int textLength;
        private int type;
        /**
         * section, chapter, chapterId, subSection1 and subSection2 are free-form Strings that are
         * never parsed or cross-checked.
         */
        private String section;
        private String chapter;
        private String selectionOuterHtml;
        private String chapterId;
        /**
         * color and hColor are separate fields with separate accessors, and setting one leaves the
         * other untouched. Code that reads a highlight's color must use the same field the writer
         * filled.
         */
        private String color;
        private String selectionInnerHtml;
        private String subSection1;
        private String subSection2;
        private String syncGuid;
        /**
         * This field name starts with a capital letter, unlike the others. setTimestamp can
         * therefore assign it without "this.", because the lowercase parameter name doesn't shadow
         * it.
         */
        private String Timestamp;
        private int indexEnd;
        private String groupId;
        private int bookID;
        private String note;
        private String hColor;
        private String content;
        /**
         * Primitive boolean, so a highlight whose setOldVersion was never called reads as false.
         */
        private boolean oldVersion;

        public boolean isOldVersion() {
            return oldVersion;
        }

        public void setOldVersion(boolean oldVersion) {
            this.oldVersion = oldVersion;
        }

        public void setSelectionParentOuterHtml(String selectionParentOuterHtml) {
            this.selectionParentOuterHtml = selectionParentOuterHtml;
        }

        public String getSelectionParentOuterHtml() {
            return selectionParentOuterHtml;
        }

        /**
         * Declared after the accessors that use it; Java resolves fields regardless of where they
         * sit in the class, so this order has no effect.
         */
        private String selectionParentOuterHtml;

        /**
         * The accessor names keep the field's lowercase h, giving gethColor and sethColor rather
         * than getHColor, and callers must use these exact names.
         */
        public String gethColor() {
            return hColor;
        }

        public void sethColor(String hColor) {
            this.hColor = hColor;
        }

        public String getNote() {
            return note;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public int getIndexEnd() {
            return indexEnd;
        }

        public void setIndexEnd(int indexEnd) {
            this.indexEnd = indexEnd;
        }

        public int getIndexStart() {
            return indexStart;
        }

        public void setIndexStart(int indexStart) {
            this.indexStart = indexStart;
        }

        public int getTextLength() {
            return textLength;
        }

        public void setTextLength(int textLength) {
            this.textLength = textLength;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getSection() {
            return section;
        }

        public void setSection(String section) {
            this.section = section;
        }

        public String getChapter() {
            return chapter;
        }

        public void setChapter(String chapter) {
            this.chapter = chapter;
        }

        public String getSelectionOuterHtml() {
            return selectionOuterHtml;
        }

        public void setSelectionOuterHtml(String selectionOuterHtml) {
            this.selectionOuterHtml = selectionOuterHtml;
        }

        public String getChapterId() {
            return chapterId;
        }

        public void setChapterId(String chapterId) {
            this.chapterId = chapterId;
        }

        public String getSubSection1() {
            return subSection1;
        }

        public void setSubSection1(String subSection1) {
            this.subSection1 = subSection1;
        }

        public String getSelectionInnerHtml() {
            return selectionInnerHtml;
        }

        public void setSelectionInnerHtml(String selectionInnerHtml) {
            this.selectionInnerHtml = selectionInnerHtml;
        }

        public String getSubSection2() {
            return subSection2;
        }

        public void setSubSection2(String subSection2) {
            this.subSection2 = subSection2;
        }

        public String getSyncGuid() {
            return syncGuid;
        }

        public void setSyncGuid(String syncGuid) {
            this.syncGuid = syncGuid;
        }

        public String getTimestamp() {
            return Timestamp;
        }

        public void setTimestamp(String timestamp) {
            Timestamp = timestamp;
        }

        public int getBookID() {
            return bookID;
        }

        public void setBookID(int bookID) {
            this.bookID = bookID;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }

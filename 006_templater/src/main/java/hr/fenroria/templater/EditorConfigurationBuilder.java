/*
 * Fluent interface for editor options that returns to the parent DocumentFactoryBuilder through
 * configure. TagMetadata is an immutable record of a tag's status, type, description, example and
 * category. A MetadataProvider returns these records keyed by string for a given context.
 * TagMetadata.Builder gathers the values one at a time and passes them to the public constructor,
 * which supplies the default status.
 */
package hr.fenroria.templater;

import java.util.Map;

/**
 * Builder used for constructing customized editor configuration.
 */
public interface EditorConfigurationBuilder {

    /**
     * Enables or disables the use of tag management.
     * @param enable enables or disables the use of tag management
     * @return current instance of a {@link EditorConfigurationBuilder}
     */
    EditorConfigurationBuilder tagManagement(boolean enable);

    /**
     * Enables or disables the use of tag listing.
     * @param enable enables or disables the use of tag listing
     * @return current instance of a {@link EditorConfigurationBuilder}
     */
    EditorConfigurationBuilder tagListing(boolean enable);

    /**
     * Enables or disables tag detection.
     * @param enable enables or disables tag detection
     * @return current instance of a {@link EditorConfigurationBuilder}
     */
    EditorConfigurationBuilder tagDetection(boolean enable);

    /**
     * Enables or disables the listing of issues.
     * @param enable enables or disables the listing of issues
     * @return current instance of a {@link EditorConfigurationBuilder}
     */
    EditorConfigurationBuilder issuesListing(boolean enable);

    /**
     * Adds tag name alias support where tags with a certain name can be defined using different
     * names in the original document.
     * @param alias alias name
     * @param target target name for the alias
     * @return current instance of a {@link EditorConfigurationBuilder}
     */
    EditorConfigurationBuilder addAlias(String alias, String target);

    /**
     * Includes a custom resolver that is used to resolve tag metadata for the given context.
     * @param resolver resolver that returns metadata for the selected context
     * @return current instance of a {@link EditorConfigurationBuilder}
     */
    EditorConfigurationBuilder metadataResolver(MetadataProvider resolver);

    /**
     * Enables or disables debug log.
     * @param enable enables or disables the debug log
     * @return current instance of a {@link EditorConfigurationBuilder}
     */
    EditorConfigurationBuilder debugLog(boolean enable);

    /**
     * Finishes configuration and continues configuring parent {@link DocumentFactory}. 
     * @param enableMetadata flag indicating whether to include metadata support
     * @return instance of a {@link DocumentFactoryBuilder} builder
     */
    DocumentFactoryBuilder configure(boolean enableMetadata);

    /**
     * Status flags for a tag.
     */
    public enum TagStatus {

        /**
         * Active tags
         */
        ACTIVE(1),

        /**
         * Inactive tags
         */
        INACTIVE(2),

        /**
         * Deprecated tags
         */
        DEPRECATED(3);

        /**
         * Numeric code for the status. It is set in the constructor and readable only inside this
         * package.
         */
        final int value;
        /**
         * The same code pre-rendered as text, so each use of the string form avoids a new
         * conversion. ACTIVE holds "1".
         */
        final String valueToString;

        /**
         * Runs once for each constant when the enum initializes. The string is derived from v, so
         * value and valueToString always agree.
         */
        private TagStatus(int v) {
            value = v;
            valueToString = Integer.toString(v);
        }
    }

    /**
     * Delegate for the custom metadata provider.
     */
    public interface MetadataProvider {

        /**
         * Resolves metadata for the specified context
         * @param context context identifier
         * @return a lookup for the specified context
         */
        Map<String,TagMetadata> lookup(Object context);
    }

    /**
     * Encapsulates status, type, description, example and category of a tag.
     */
    public static class TagMetadata {

        /**
         * Status of a tag. Defaults to {@link TagStatus#ACTIVE}.
         * @see TagStatus
         */
        public final TagStatus status;

        /**
         * Actual type of a tag
         */
        public final Class<?> actualType;

        /**
         * Textual description of a tag
         */
        public final String description;


        /**
         * Example used in the document
         */
        public final String example;

        /**
         * Category of a tag
         */
        public final String category;

        /**
         * The group argument is stored as category. Every other argument keeps its own name.
         */
        public TagMetadata(TagStatus status, Class<?> type, String description, String example, String group) {
            // A null status becomes ACTIVE, so status is never null. A builder that never calls
            // status(...) therefore still yields ACTIVE.
            this.status = status != null ? status : TagStatus.ACTIVE;
            // Type, description, example and category are stored as given. Null is accepted for
            // each of them.
            this.actualType = type;
            this.description = description;
            this.example = example;
            this.category = group;
        }

        /**
         * Creates an instance of the {@link Builder} 
         * used to build fluent metadata information
         * @return instance of the {@link Builder} 
         */
        public static Builder builder() {
            // Returns a new builder whose fields all start as null.
            return new Builder();
        }

        /**
         * Builder class used to build tag metadata  
         */
        public static class Builder {
            /**
             * Left null until status(...) is called. The TagMetadata constructor turns null into
             * ACTIVE.
             */
            private TagStatus status;
            private Class<?> actualType;
            private String description;
            private String example;
            private String category;

            /**
             * Every setter overwrites the earlier value and returns this, so repeated calls keep
             * only the last value and calls can be chained.
             */
            public Builder status(TagStatus value) {
                status = value;
                return this;
            }

            public Builder actualType(Class<?> type) {
                actualType = type;
                return this;
            }

            public Builder description(String value) {
                description = value;
                return this;
            }

            public Builder example(String value) {
                example = value;
                return this;
            }

            public Builder category(String value) {
                category = value;
                return this;
            }

            /**
             * Each call makes a new TagMetadata from the current field values. The builder can be
             * changed and built again without affecting instances already returned.
             */
            public TagMetadata build() {
                return new TagMetadata(status, actualType, description, example, category);
            }
        }
    }
}

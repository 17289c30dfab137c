/*
 * Chooses how a tweet entity array becomes one field value: TO_STRING joins the texts with single
 * spaces, and TO_ARRAY keeps one string per entity, with both delegating to the converter they are
 * given.
 */
package com.mirotro.datapipeline.twitter;

import twitter4j.TweetEntity;

public enum EntityExpansionPolicy implements IEntityExpansionPolicy {
	TO_STRING {
		@Override
		public final Object expandEntities(TweetEntity[] entities, String prefix, ITwitterConverter converter) {
			return converter.entitiesToString(entities, prefix, " ");
		}
	},

	TO_ARRAY {
		@Override
		public final Object expandEntities(TweetEntity[] entities, String prefix, ITwitterConverter converter) {
			return converter.entitiesToArray(entities, prefix);
		}
	}
}

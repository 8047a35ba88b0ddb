/*
 * Every client method below follows the same three steps: attachTraceContext saves the thread's
 * current trace and attaches the one named on the Vert.x context, OriginMethod.call() runs the
 * original method body, and restoreTraceContext puts the saved trace back in a finally block.
 * Because of the finally block, the restore happens whether the original returns or throws, so a
 * failed Mongo call still hands the thread back its earlier trace. The methods share only two
 * pieces of state: the vertx field and the thread's trace held by TraceContextManager. Each
 * wrapper restores exactly what it saved, so when one wrapped method is reached from inside
 * another on the same thread, the outer one's trace is handed back unchanged.
 */
package io.vertx.ext.mongo.impl;

import com.mongodb.async.client.DistinctIterable;

import io.vertx.core.AsyncResult;
import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.streams.ReadStream;
import io.vertx.ext.mongo.AggregateOptions;
import io.vertx.ext.mongo.BulkOperation;
import io.vertx.ext.mongo.BulkWriteOptions;
import io.vertx.ext.mongo.FindOptions;
import io.vertx.ext.mongo.IndexOptions;
import io.vertx.ext.mongo.MongoClient;
import io.vertx.ext.mongo.MongoClientBulkWriteResult;
import io.vertx.ext.mongo.MongoClientDeleteResult;
import io.vertx.ext.mongo.MongoClientUpdateResult;
import io.vertx.ext.mongo.UpdateOptions;
import io.vertx.ext.mongo.WriteOption;

import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * Each client call first attaches the trace whose id is stored under "WTP-TXID" on the Vert.x
 * context, so the work the call starts is recorded under that transaction, and gives the thread
 * back its own trace when it returns.
 */
@Weaving
public class MongoClientImpl {
	/**
	 * Read only by attachTraceContext. While it is null, no trace is attached and each call runs
	 * with whatever trace the thread already holds.
	 */
	private Vertx vertx;

	public MongoClient saveWithOptions(String collection, JsonObject document, WriteOption writeOption,
			Handler<AsyncResult<String>> resultHandler) {
		// The trace is attached only while the original runs. A result handler invoked after this
		// method has returned gets no help from this attachment.
		TraceContext previous = attachTraceContext();
		try {
			// The result of OriginMethod.call() is cast to the declared return type. If the cast
			// fails, the finally block still restores the trace before the exception leaves.
			return (MongoClient)OriginMethod.call();
		} finally {
			restoreTraceContext(previous);
		}
	}

	public MongoClient insertWithOptions(String collection, JsonObject document, WriteOption writeOption,
			Handler<AsyncResult<String>> resultHandler) {
		TraceContext previous = attachTraceContext();
		try {
			return (MongoClient)OriginMethod.call();
		} finally {
			restoreTraceContext(previous);
		}
	}

	public MongoClient updateCollectionWithOptions(String collection, JsonObject query, JsonObject update,
			UpdateOptions options, Handler<AsyncResult<MongoClientUpdateResult>> resultHandler) {
		TraceContext previous = attachTraceContext();
		try {
			return (MongoClient)OriginMethod.call();
		} finally {
			restoreTraceContext(previous);
		}
	}

	public MongoClient replaceDocumentsWithOptions(String collection, JsonObject query, JsonObject replace,
			UpdateOptions options, Handler<AsyncResult<MongoClientUpdateResult>> resultHandler) {
		TraceContext previous = attachTraceContext();
		try {
			return (MongoClient)OriginMethod.call();
		} finally {
			restoreTraceContext(previous);
		}
	}

	public MongoClient findWithOptions(String collection, JsonObject query, FindOptions options,
			Handler<AsyncResult<List<JsonObject>>> resultHandler) {
		TraceContext previous = attachTraceContext();
		try {
			return (MongoClient)OriginMethod.call();
		} finally {
			restoreTraceContext(previous);
		}
	}

	public ReadStream<JsonObject> findBatchWithOptions(String collection, JsonObject query, FindOptions options) {
		TraceContext previous = attachTraceContext();
		try {
			// The stream is returned after the trace has been restored, so only creating the
			// stream runs under the attached trace, not the reads made from it later.
			return (ReadStream<JsonObject>)OriginMethod.call();
		} finally {
			restoreTraceContext(previous);
		}
	}
	
	public MongoClient findOne(String collection, JsonObject query, JsonObject fields, Handler<AsyncResult<JsonObject>> resultHandler) {
		TraceContext previous = attachTraceContext();
		try {
			return (MongoClient)OriginMethod.call();
		} finally {
			restoreTraceContext(previous);
		}
	}

	public MongoClient findOneAndUpdateWithOptions(String collection, JsonObject query, JsonObject update,
			FindOptions findOptions, UpdateOptions updateOptions, Handler<AsyncResult<JsonObject>> resultHandler) {
		TraceContext previous = attachTraceContext();
		try {
			return (MongoClient)OriginMethod.call();
		} finally {
			restoreTraceContext(previous);
		}
	}

	public MongoClient findOneAndReplaceWithOptions(String collection, JsonObject query, JsonObject replace,
			FindOptions findOptions, UpdateOptions updateOptions, Handler<AsyncResult<JsonObject>> resultHandler) {
		TraceContext previous = attachTraceContext();
		try {
			return (MongoClient)OriginMethod.call();
		} finally {
			restoreTraceContext(previous);
		}
	}

	public MongoClient findOneAndDeleteWithOptions(String collection, JsonObject query, FindOptions findOptions,
			Handler<AsyncResult<JsonObject>> resultHandler) {
		TraceContext previous = attachTraceContext();
		try {
			return (MongoClient)OriginMethod.call();
		} finally {
			restoreTraceContext(previous);
		}
	}

	public MongoClient count(String collection, JsonObject query, Handler<AsyncResult<Long>> resultHandler) {
		TraceContext previous = attachTraceContext();
		try {
			return (MongoClient)OriginMethod.call();
		} finally {
			restoreTraceContext(previous);
		}
	}

	public MongoClient removeDocumentsWithOptions(String collection, JsonObject query, WriteOption writeOption,
			Handler<AsyncResult<MongoClientDeleteResult>> resultHandler) {
		TraceContext previous = attachTraceContext();
		try {
			return (MongoClient)OriginMethod.call();
		} finally {
			restoreTraceContext(previous);
		}
	}

	public MongoClient removeDocumentWithOptions(String collection, JsonObject query, WriteOption writeOption,
			Handler<AsyncResult<MongoClientDeleteResult>> resultHandler) {
		TraceContext previous = attachTraceContext();
		try {
			return (MongoClient)OriginMethod.call();
		} finally {
			restoreTraceContext(previous);
		}
	}

	public MongoClient bulkWriteWithOptions(String collection, List<BulkOperation> operations,
			BulkWriteOptions bulkWriteOptions, Handler<AsyncResult<MongoClientBulkWriteResult>> resultHandler) {
		TraceContext previous = attachTraceContext();
		try {
			return (MongoClient)OriginMethod.call();
		} finally {
			restoreTraceContext(previous);
		}
	}

	public MongoClient createCollection(String collection, Handler<AsyncResult<Void>> resultHandler) {
		TraceContext previous = attachTraceContext();
		try {
			return (MongoClient)OriginMethod.call();
		} finally {
			restoreTraceContext(previous);
		}
	}

	public MongoClient getCollections(Handler<AsyncResult<List<String>>> resultHandler) {
		TraceContext previous = attachTraceContext();
		try {
			return (MongoClient)OriginMethod.call();
		} finally {
			restoreTraceContext(previous);
		}
	}

	public MongoClient dropCollection(String collection, Handler<AsyncResult<Void>> resultHandler) {
		TraceContext previous = attachTraceContext();
		try {
			return (MongoClient)OriginMethod.call();
		} finally {
			restoreTraceContext(previous);
		}
	}

	public MongoClient createIndexWithOptions(String collection, JsonObject key, IndexOptions options,
			Handler<AsyncResult<Void>> resultHandler) {
		TraceContext previous = attachTraceContext();
		try {
			return (MongoClient)OriginMethod.call();
		} finally {
			restoreTraceContext(previous);
		}
	}

	public MongoClient listIndexes(String collection, Handler<AsyncResult<JsonArray>> resultHandler) {
		TraceContext previous = attachTraceContext();
		try {
			return (MongoClient)OriginMethod.call();
		} finally {
			restoreTraceContext(previous);
		}
	}

	public MongoClient dropIndex(String collection, String indexName, Handler<AsyncResult<Void>> resultHandler) {
		TraceContext previous = attachTraceContext();
		try {
			return (MongoClient)OriginMethod.call();
		} finally {
			restoreTraceContext(previous);
		}
	}

	public MongoClient runCommand(String commandName, JsonObject command, Handler<AsyncResult<JsonObject>> resultHandler) {
		TraceContext previous = attachTraceContext();
		try {
			return (MongoClient)OriginMethod.call();
		} finally {
			restoreTraceContext(previous);
		}
	}

	public MongoClient distinctWithQuery(String collection, String fieldName, String resultClassname, JsonObject query, Handler<AsyncResult<JsonArray>> resultHandler) {
		TraceContext previous = attachTraceContext();
		try {
			return (MongoClient)OriginMethod.call();
		} finally {
			restoreTraceContext(previous);
		}
	}
	
	public ReadStream<JsonObject> distinctBatchWithQuery(String collection, String fieldName, String resultClassname, JsonObject query, int batchSize) {
		TraceContext previous = attachTraceContext();
		try {
			return (ReadStream<JsonObject>)OriginMethod.call();
		} finally {
			restoreTraceContext(previous);
		}
	}
	
    public ReadStream<JsonObject> aggregateWithOptions(String collectionName, JsonArray pipeline, AggregateOptions options) {
		TraceContext previous = attachTraceContext();
		try {
			return (ReadStream<JsonObject>)OriginMethod.call();
		} finally {
			restoreTraceContext(previous);
		}
    }
    
    private DistinctIterable<?> findDistinctValuesWithQuery(String collectionName, String fieldName,
            String resultClassname, JsonObject query) throws ClassNotFoundException {
		TraceContext previous = attachTraceContext();
		try {
			// If the original throws the declared ClassNotFoundException, the finally block
			// restores the trace before the exception reaches the caller.
			return (DistinctIterable<?>)OriginMethod.call();
		} finally {
			restoreTraceContext(previous);
		}
    }
    
    /**
     * Returns the trace the calling thread held before, which restoreTraceContext puts back once
     * the call returns. A context without an id, or an id whose trace is no longer registered,
     * attaches nothing.
     */
    private TraceContext attachTraceContext() {
    	// This is taken before any attach, so the caller can put the thread back as it was even
    	// when the lookup below fails partway.
    	TraceContext previous = TraceContextManager.getLocalContext();
    	try {
    		if(vertx != null) {
    			// getOrCreateContext returns the calling thread's Vert.x context. On a thread
    			// without one it creates a new context, which holds no id, so nothing is attached.
    			Context context = vertx.getOrCreateContext();
    			if(context != null) {
    				String txidStr = context.get("WTP-TXID");
    				
    				// A zero-length id is skipped before parsing. A non-numeric id makes
    				// Long.valueOf throw NumberFormatException, which the catch below absorbs. For
    				// the id "42", the lookup is getContext(42).
    				if(txidStr != null && txidStr.length() > 0) {
    					long txid = Long.valueOf(txidStr);
    					
						TraceContext ctx = TraceContextManager.getContext(txid);
						if(ctx != null) {
							TraceContextManager.attach(ctx);
						}
    				}
    			}
    		}
    	}  catch (Throwable t) {
			// Only the message is logged, with no cap on how often. The wrapped call still runs
			// afterwards.
			Logger.println("vertx-starlight", t.getMessage());
		}
    	return previous;
    }

    private void restoreTraceContext(TraceContext previous) {
    	// A null saved value means the thread had no trace before the call, so detach clears
    	// whatever attachTraceContext attached. Otherwise the saved trace is attached again,
    	// replacing it. When nothing was attached, either branch leaves the thread as it was.
    	if (previous == null) {
    		TraceContextManager.detach();
    	} else {
    		TraceContextManager.attach(previous);
    	}
    }
}

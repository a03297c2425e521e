package com.galdalor.portal.foundation.commons.parser.impl;

import com.ctc.wstx.api.ReaderConfig;
import com.ctc.wstx.ent.EntityDecl;
import com.ctc.wstx.io.BranchingReaderSource;
import com.ctc.wstx.io.InputBootstrapper;
import com.ctc.wstx.sr.InputElementStack;
import com.ctc.wstx.sr.ReaderCreator;
import com.ctc.wstx.sr.TypedStreamReader;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * A custom overloaded XMLStreamReader for reading a stream. The overridden
 * methods disable the check for standard entities, and numeric entities
 * resolve to null instead of an Entity declaration.
 */
public class HTMLStaxStreamReader extends TypedStreamReader {

	protected HTMLStaxStreamReader(InputBootstrapper bs, BranchingReaderSource input, ReaderCreator owner,
            ReaderConfig cfg, InputElementStack elemStack, boolean forER) throws IOException, XMLStreamException {
	    super(bs, input, owner, cfg, elemStack, forER);
    }
	
    public static HTMLStaxStreamReader createHTMLStaxStreamReader(BranchingReaderSource input, ReaderCreator owner,
            ReaderConfig cfg, InputBootstrapper bs, boolean forER) throws IOException, XMLStreamException {

		return new HTMLStaxStreamReader(bs, input, owner, cfg, createElementStack(cfg), forER);
	}

	/**
	 * Passing false skips the check for the five predefined XML entities, so every named reference
	 * goes through the custom resolution.
	 */
	@Override
	protected int resolveSimpleEntity(boolean checkStd) throws XMLStreamException {
		return super.resolveSimpleEntity(false);
	}

	@Override
	protected int resolveCharOnlyEntity(boolean checkStd) throws XMLStreamException {
		return super.resolveCharOnlyEntity(false);
	}

	/**
	 * The reader is positioned just after '&'. Returning null for numeric references means they
	 * get no entity declaration here.
	 */
	protected EntityDecl resolveNonCharEntity() throws XMLStreamException {
		// Ok; non-char entity, need to figure it out
		int avail = mInputEnd - mInputPtr;
		/* Try to have 6 characters available in the buffer. If not,
		 * push back '&', read more data and start over.
		 */
		if (avail < 6) {
			// Steps back over '&' so that ensureInput keeps it in the buffer, then steps forward
			// again after the refill.
			mInputPtr--;
			if (!ensureInput(6)) { // not good, EOF
				avail = inputInBuffer();
				// At least three characters must remain after a short read; fewer means the
				// reference is cut off at end of input.
				if (avail < 3) {
					throwUnexpectedEOF(" in entity reference");
				}
			} else {
				avail = 6;
			}
			mInputPtr++;
		}
		char c = mInputBuffer[mInputPtr];
		if (c == '#') { // Numerical; not legal for doc entities:
			return null;
		}

		// Moves past the first name character, which parseEntityName receives as c.
		++mInputPtr;
		String id = parseEntityName(c);
		mCurrName = id;
		return findEntity(id, null);
	}

}

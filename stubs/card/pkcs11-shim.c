/*
 * Stand-in for the card's PKCS#11 library, for local runs and tests only. It hands every call to
 * SoftHSM2's PKCS#11 module (or the one named by CARDSTUB_PKCS11), except that it leaves out of a
 * key pair's private template the attributes that SoftHSM2 refuses there (CKR_ATTRIBUTE_READ_ONLY)
 * because it sets them itself: CKA_LOCAL, CKA_ALWAYS_SENSITIVE and CKA_NEVER_EXTRACTABLE. They are
 * left out before the call, since a refused generation leaves a stray private key on the token.
 */
#include <dlfcn.h>
#include <stdlib.h>
#include <string.h>

#include <p11-kit/pkcs11.h>

static CK_FUNCTION_LIST_PTR real = NULL;
static CK_FUNCTION_LIST shim;

static int set_by_token(CK_ATTRIBUTE_TYPE type)
{
	return type == CKA_LOCAL || type == CKA_ALWAYS_SENSITIVE || type == CKA_NEVER_EXTRACTABLE;
}

static CK_RV shim_generate_key_pair(CK_SESSION_HANDLE session, CK_MECHANISM_PTR mechanism,
		CK_ATTRIBUTE_PTR pub, CK_ULONG pub_count, CK_ATTRIBUTE_PTR priv, CK_ULONG priv_count,
		CK_OBJECT_HANDLE_PTR pub_key, CK_OBJECT_HANDLE_PTR priv_key)
{
	CK_ATTRIBUTE_PTR kept = calloc(priv_count ? priv_count : 1, sizeof(CK_ATTRIBUTE));
	if (kept == NULL) {
		return CKR_HOST_MEMORY;
	}
	CK_ULONG n = 0;
	for (CK_ULONG i = 0; i < priv_count; i++) {
		if (!set_by_token(priv[i].type)) {
			kept[n++] = priv[i];
		}
	}
	CK_RV rv = real->C_GenerateKeyPair(session, mechanism, pub, pub_count, kept, n, pub_key, priv_key);
	free(kept);
	return rv;
}

CK_RV C_GetFunctionList(CK_FUNCTION_LIST_PTR_PTR list)
{
	if (real == NULL) {
		const char *path = getenv("CARDSTUB_PKCS11");
		void *module = dlopen(path ? path : "/usr/lib/softhsm/libsofthsm2.so", RTLD_NOW | RTLD_LOCAL);
		CK_C_GetFunctionList get_list = module ? (CK_C_GetFunctionList) dlsym(module, "C_GetFunctionList") : NULL;
		if (get_list == NULL || get_list(&real) != CKR_OK) {
			real = NULL;
			return CKR_GENERAL_ERROR;
		}
		memcpy(&shim, real, sizeof(shim));
		shim.C_GenerateKeyPair = shim_generate_key_pair;
	}
	*list = &shim;
	return CKR_OK;
}
